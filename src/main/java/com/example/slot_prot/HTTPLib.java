/*
 * Fetches a server resource with HTTP GET on a background thread and passes the raw body to a
 * callback on the UI thread. get starts the task. doInBackground builds the address through
 * ServerSetting, reads the whole response into memory and closes the connection. onPostExecute
 * then reports code 0 with the bytes, or onCancelled reports -1 with null if any step called
 * cancel. Each instance runs one request, since an AsyncTask can be executed only once.
 */
package com.example.slot_prot;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import jp.peldavio.common.ServerSetting;
import java.net.URL;

public class HTTPLib extends AsyncTask<String,Integer,byte[]> {

	
	// http通信結果を返すインターフェース
    public static interface HTTPResultHandler {
    	/**
    	 * resCode is 0 on success and -1 on failure; data may be null even with code 0 when the
    	 * body was empty.
    	 */
    	public void onHTTPResult(String uri, int resCode, byte[] data);
    }	

	private HTTPResultHandler mHandler;
	private String mUri;

	public HTTPLib(HTTPResultHandler handler){
		mHandler = handler;
		mUri = null;
	}
	
	// http get メソッド
	public void get(String uri){
		this.execute(uri);
	}


	@Override
	protected byte[] doInBackground(String... params) {
		URL url = null;
		try{
			url = new URL(ServerSetting.url(params[0]));
		}
		catch(Exception e){
			// cancel(false) does not stop this method; it only makes the framework call
			// onCancelled instead of onPostExecute once it returns.
			this.cancel(false);
		}
		// Both callbacks read this field, so every result carries the requested path rather than
		// the resolved URL.
		mUri = params[0];
		
		
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			// Read timeout of 60000 ms, one minute; no connect timeout is set.
			connection.setReadTimeout(60000);
			
        	
			connection.connect();
		}
		catch(Exception e){
			this.cancel(false);
		}
		
		InputStream is = null;
		try{
			is = connection.getInputStream();
		}
		catch(Exception e){
		}
		
		if(is == null){
			this.cancel(false);
		}
		
		ByteArrayOutputStream os =  new ByteArrayOutputStream();
		// Copies in 512-byte chunks until read returns -1 at the end of the stream.
		byte[] tmp = new byte[512];
		int readCnt = -1;
		// A read error ends reading and cancels the task, so a cut-off body is not reported.
		while(true){
			try{
				readCnt =  is.read(tmp);
			}
			catch(Exception e){
				readCnt = -1;
				this.cancel(false);
			}
			if(readCnt <= 0){
				break;
			}
			try{
				os.write(tmp, 0, readCnt);
			}
			catch(Exception e){
			}
		}
		
		try{
			if(is != null){
				is.close();
			}
		}
		catch(Exception e){
		}
		if(connection != null){
			connection.disconnect();
		}
		
		byte[] resData = null;
		// An empty body yields null rather than a zero-length array.
		if(os.size() >= 1){
			resData = os.toByteArray();
		}
		
		return resData;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		// on success http request
		mHandler.onHTTPResult(mUri, 0, result);
	}
	

	@Override
	protected void onCancelled() {
		// on failed http request
		mHandler.onHTTPResult(mUri, -1, null);
	}
	
}
