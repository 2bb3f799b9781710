/*
 * Fetches one server resource with an HTTP GET on a background thread and passes the bytes to a
 * callback. get(tag) starts the task, and doInBackground expands the tag into a full URL through
 * ServerSetting.url and reads the whole body into memory in 512-byte chunks. After that,
 * onPostExecute reports code 0 with the body, or onCancelled reports -1 with no data if any step
 * cancelled the task. An instance can run only once, since AsyncTask rejects a second execute.
 */
package com.example.pokergame;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import jp.peldavio.common.ServerSetting;
import java.net.URL;

//非同期HTTP通信クラス
public class HTTPLib extends AsyncTask<String, Integer, byte[]>
{
    public static interface HTTPResultHandler {
        //通信終了後に呼び出すハンドラ(成功、失敗にかかわらず最終的に呼び出される)
        public void onHTTPResult(String uri, int res, byte[] data);
    }
    private HTTPResultHandler mHandler;
    /**
     * Holds the raw tag given to get, not the expanded URL; it is set only once doInBackground
     * runs.
     */
    private String mUri;
 
    public HTTPLib(HTTPResultHandler handler) {
        mHandler = handler;
        mUri = null;
    }
    
    public void get(String tag)
    {
    	execute(tag);
    }
    
    @Override
    protected byte[] doInBackground(String... params) {
        URL url = null;
        try {
            url = new URL(ServerSetting.url(params[0]));
        } catch(Exception e) {
            // cancel(false) only sets a flag: this method keeps running, and the flag makes
            // AsyncTask call onCancelled instead of onPostExecute when it returns.
            cancel(false);
        }
 
        mUri = params[0];
        final int TIMEOUTMSEC = 60000;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            // A single read can block for up to 60000 ms (60 s) before it fails.
            conn.setReadTimeout(TIMEOUTMSEC);
            conn.connect();
        } catch(Exception e) {
            cancel(false);
        }
 
        try {
            is = conn.getInputStream();
        } catch (Exception e) {
        }
        if(is == null) {
            cancel(false);
        }
 
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final int buffLen = 512;
        byte[] buf = new byte[buffLen];
        int bReadLen;
        
        while(true) {
            // A read error ends reading and cancels the task, so a cut-off body is not reported.
            try {
                bReadLen = is.read(buf);
            } catch (Exception e) {
                bReadLen = -1;
                cancel(false);
            }
            // read returns -1 at end of stream; the check for zero or less also stops on a
            // zero-length read.
            if(bReadLen <= 0) {
                break;
            }
 
            try {
                baos.write(buf, 0, bReadLen);
            } catch(Exception e) {
            }
        }
 
        try {
            if(is != null)
                is.close();
        } catch(Exception e) {
        }
        if(conn != null)
            conn.disconnect();
 
        // An empty body gives null rather than a zero-length array, so the handler can receive
        // code 0 with null data.
        if(baos.size() < 1)
            return null;
 
        return baos.toByteArray();
    }
 
    @Override
    protected void onPostExecute(byte[] result) {
        mHandler.onHTTPResult(mUri,  0, result);
    }
 
    @Override
    protected void onCancelled() {
        mHandler.onHTTPResult(mUri, -1, null);
    }

}
