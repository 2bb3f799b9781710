/*
 * Runs one HTTP GET off the UI thread and hands the response body back on the UI thread through
 * HTTPResultHandler. get starts the task with a path that ServerSetting turns into a full URL, and
 * the background step reads the whole body into memory. The handler then receives code 0 with the
 * bytes, or -1 with null if the task was cancelled. As an AsyncTask, each instance can be executed
 * only once.
 */
package jp.peldavio.blackjack;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import jp.peldavio.common.ServerSetting;
import java.net.URL;

public class HTTPLib extends AsyncTask <String,Integer,byte[]>{

	public interface HTTPResultHandler{
		public void onHTTPResult( String uri , int responseCode , byte[] httpBody );
	}
	
	private HTTPResultHandler mHandler;
	private String mUri;
	
	public HTTPLib( HTTPResultHandler handler ){
		mHandler = handler;
		mUri  = null;
	}
	public void get( String uri ){
		execute( new String[]{ uri } );
	}

	@Override
	protected byte[] doInBackground(String... params) {
		URL        url           = null;
		HttpURLConnection con    = null;
		
		// url作成
		try{
			url = new URL( ServerSetting.url(params[0]) );
		}catch( Exception e ){
			cancel( false );
		}
		// Kept so that both callbacks can tell the handler which request finished.
		mUri = params[0];
		// url情報から接続を開く
		try {
			con = (HttpURLConnection) url.openConnection();
			// HTTPメソッド指定
			con.setRequestMethod("GET");
			// タイムアウトを60秒に設定
			con.setReadTimeout(60000);
			// 接続を確立
			con.connect();
		}catch(Exception ex){
			// URL接続に失敗
			cancel( false );
		}

		// データを受信するInputStreamの取得
		InputStream is = null;
		try {
			is = con.getInputStream();
		}catch(Exception e){
		}
		if( is == null ){
			cancel( false );
		}

		// data取得
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads 512 bytes at a time and appends each chunk until read returns -1 or 0.
		byte[] buff = new byte[512];
		int readSize = 0;
		while(true){
			try{
				readSize = is.read( buff );
			}catch( Exception e){
				readSize = -1;
				cancel( false );
			}
			if( readSize <= 0 ){
				closeConnection( is , con );
				// An empty body is reported as null, still with code 0.
				if( baos.size() < 1 ){
					return null;
				}else{
					return baos.toByteArray();
				}
			}
			try {
				baos.write(buff, 0 , readSize );
			}catch( Exception e ){
			}
		}

	}

	private static void closeConnection( InputStream is , HttpURLConnection con ){
		try{
			if( is != null ){
				is.close();
			}
		}catch( Exception e ){
		}
		if( con != null ){
			con.disconnect();
		}
	}

    @Override  
    protected void onPostExecute( byte[] result) {  
    	// Code 0 is passed whether or not a body arrived, so handlers must check httpBody for
    	// null.
    	mHandler.onHTTPResult( mUri , 0 , result );
    }
    
    @Override  
    protected void onCancelled() {  
    	// After any cancel(false) above, AsyncTask calls this instead of onPostExecute, so the
    	// handler sees -1 and no body.
    	mHandler.onHTTPResult( mUri , -1 , null );
    }
}
