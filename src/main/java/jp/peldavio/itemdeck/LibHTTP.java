/*
 * Fetches data for an ItemDeckView on background threads and hands the results back to it. Each
 * public method builds a request address from a fixed base and starts a new thread. Text replies
 * go to resultHTTP(String,String) and images to resultHTTP(String,Bitmap), and each routes by
 * which base the address contains. The view's setters are called on the worker thread. Exceptions
 * are only printed, so a failed request produces no callback.
 */
package jp.peldavio.itemdeck;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import jp.peldavio.common.ServerSetting;
import java.net.URL;

public class LibHTTP {

    private static final String URL_GET_ITEM_INFO = "http://itemdeck.example/api/item_get.php";      //所持アイテム取得
    private static final String URL_SAVE = "http://itemdeck.example/api/deck_save.php";               //デッキ情報保存
    private static final String URL_GET_ICON_IMG = "http://itemdeck.example/html/gacha3/icon/";       //アイコン画像取得

    /**
     * Must be non-null. getItemInfo also reads the activity's session id through it.
     */
    private ItemDeckView mView = null;

    //コンストラクタ
    public LibHTTP(ItemDeckView mv) {
        mView = mv;
    }

    //所持アイテム情報の取得
    public void getItemInfo(){
        //URL生成
        String url = URL_GET_ITEM_INFO + "?PHPSESSID=" + mView.activity.sessionId;
        // A null session id is concatenated as the text "null".
        getStringData(url);
    }

    //パーティーアイコンの更新
    public void getIconImg(String url){
        //URL生成
        String partyImgUrl = URL_GET_ICON_IMG + url + ".png";
        // The argument is the icon name without its extension: "abc" becomes the icon base plus
        // "abc.png".
        getImgData(partyImgUrl);
    }

    //デッキ情報保存
    public void saveDeckInfo(String url){
        //URL生成
        String saveUrl = URL_SAVE + url;
        // The argument is appended as is, so it must carry its own query string, starting with
        // "?".
        getStringData(saveUrl);
    }

    private void getImgData(String url){
        getImgDataThread thread = new getImgDataThread(url);
        thread.start();
    }

    private void getStringData(String url){
        getStringDataThread thread = new getStringDataThread(url);
        thread.start();
    }

    private void resultHTTP(String url,String result){
        // Routing matches on mUrl as it was before ServerSetting.url, so the base constants still
        // match here.
        if (url.indexOf(URL_GET_ITEM_INFO) != -1) {
            mView.setItemInfo(result);
        }
        else if (url.indexOf(URL_SAVE) != -1) {
            // Only the exact body "ok" counts as success. Anything else, including "ok" followed
            // by a newline, reports 0.
            if("ok".equals(result)){
                mView.saveResult(1);
            }
            else{
                mView.saveResult(0);
            }
        }
    }
    private void resultHTTP(String url,Bitmap bmp){
        if (url.indexOf(URL_GET_ICON_IMG) != -1) {
            mView.setIconImg(url, bmp);
        }
    }

    //テキスト文字列の取得
    private class getStringDataThread extends Thread {
        private String mUrl = "";

        public getStringDataThread(String url){
            mUrl = url;
        }

        public void run(){
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            try{
                // The address is passed through ServerSetting.url before opening. The unmapped
                // mUrl is kept for routing the result.
                conn = (HttpURLConnection)(new URL(ServerSetting.url(mUrl))).openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(60*1000);
                conn.connect();

                //送信が終わった後、入力データ(応答内容)を取得
                inputStream = conn.getInputStream();
                if(inputStream == null) return;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] readData = new byte[512];
                //データ取得
                while (true) {
                    //読み込みに失敗した場合はエラーとして扱う
                    int readSize = -1;
                    try {
                        readSize = inputStream.read(readData);
                    } catch (Exception e) {
                        throw e;
                    }
                    //データが無い場合
                    if (readSize <= 0) {
                        // read returns -1 at end of stream, which ends the loop.
                        break;
                    }
                    //データがある場合はByteArrayOutputStreamに書き込み
                    byteArrayOutputStream.write(readData, 0, readSize);
                }
                // An empty body triggers no callback at all.
                if (byteArrayOutputStream.size() >= 1) {
                    //String型に変換
                    byte[] byteData = byteArrayOutputStream.toByteArray();
                    String data = null;
                    if (byteData != null && byteData.length > 0) {
                        // The bytes are decoded with the platform default charset.
                        data = new String(byteData);
                    }
                    resultHTTP(mUrl, data);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                try{
                    if(inputStream != null) inputStream.close();
                }catch(Exception e){
                }
                // The connection is disconnected after the stream is closed, whether the request
                // succeeded or failed.
                if(conn != null) conn.disconnect();
            }
        }
    }
    //画像の取得
    private class getImgDataThread extends Thread {
        private String mUrl = "";

        public getImgDataThread(String url){
            mUrl = url;
        }

        /**
         * decodeStream returns null for data it cannot decode, and that null is still passed on to
         * setIconImg.
         */
        public void run(){
            try {
                // URLを生成
                URL url = new URL(ServerSetting.url(mUrl));
                // URLから読み込み
                InputStream imgStream = url.openStream();
                try {
                    // InputStreamからBitmapを作成
                    Bitmap bitmap = BitmapFactory.decodeStream(imgStream);
                    // Bitmapをセットしたり、保存をする
                    resultHTTP(mUrl, bitmap);
                } finally {
                    // The stream is closed even when decoding or the view callback throws.
                    imgStream.close();
                }
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }
    }

}
