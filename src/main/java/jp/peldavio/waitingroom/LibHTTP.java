/*
 * Talks to an info and chat endpoint and downloads two images on background threads, passing the
 * results to `MainView`. `upDate` is called repeatedly as a tick counter. Requests from
 * `setConnect` and `setChat` are sent at once and also queued. While anything is queued, the
 * oldest entry is resent every 85 ticks; otherwise a status request goes out every 360 ticks. Any
 * text response resets the counter and dequeues one entry; during the connect scene, 600 ticks
 * without a reset end in an error dialog. The queue is locked on every access because worker
 * threads remove entries from it.
 */
package jp.peldavio.waitingroom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.peldavio.common.ServerSetting;

/**
 * インターネット通信するクラス
 */
class LibHTTP {

//----定数----
private static final String URL_INFO = "http://chat.example/api/pvpm.php?id=";

//-----メンバ変数------
private volatile int mIntervalCount;                //カウンタ
/**
 * Source of the scene and activity data, and receiver of all results.
 */
private MainView mView;                 //ビュー
/**
 * Request URLs awaiting a response; the head entry is the one resent.
 */
private ArrayList<String> mConnectUrlList;    //接続待ちURLリスト
/**
 * Remembered so a downloaded bitmap can be routed to the matching side.
 */
private String myLegionImgUrl;
private String enemyLegionImgUrl;
    /**
* コンストラクタ
* @param view ビュー
    */
    LibHTTP(MainView view) {
        mView = view;
        mConnectUrlList = new ArrayList<>();
    }


    /**
* 更新メソッド
    */
    void upDate() {
        // The value before the increment is tested; setters reset the counter to 1, so the first
        // resend comes when it reaches 85.
        int intervalCount = mIntervalCount++;
        int scene = mView.scene;
        MainView view = mView;
        // In the connect scene, more than 600 ticks without any response gives up and leaves that
        // scene.
        if (scene == MainViewSystem.SCENE_CONNECT && intervalCount > 600) {
            view.activity.errorEndDialog();
            mView.changeScene(MainViewSystem.SCENE_NOT);
            return;
        }

        synchronized (mConnectUrlList) {
            if (mConnectUrlList.size() > 0) {
                final int DELAY_INTERVAL = 85;
                if (intervalCount % DELAY_INTERVAL == 0) {
                    getStringData(mConnectUrlList.get(0));
                }
            } else if (intervalCount % 360 == 0) {
                getStringData(getInfoUrl(2).toString());
            }
        }
    }

    /**
* 接続を要求するメソッド
* @param inOut フラグ
    */
    void setConnect(int inOut) {
        // The request is sent now and also queued, so upDate keeps resending it until a text
        // response arrives.
        String url = getInfoUrl(inOut).toString();
        getStringData(url);
        mIntervalCount = 1;
        synchronized (mConnectUrlList) {
            mConnectUrlList.add(url);
        }
    }

    void setChat(String msg) {
        StringBuilder strBuf = getInfoUrl(2);
        strBuf.append("&chat=");
        // メッセージをURLエンコードする
        try {
            // The message is UTF-8 URL-encoded; if encoding throws, nothing is sent or queued.
            strBuf.append(URLEncoder.encode(msg, "UTF-8"));
            getStringData(strBuf.toString());
            mIntervalCount = 1;
            synchronized (mConnectUrlList) {
                mConnectUrlList.add(strBuf.toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the common query string from the activity's ids and version; os is always 1 and lang
     * is always ja.
     */
    private StringBuilder getInfoUrl(int inOut) {
        MainActivity activity = mView.activity;
        int myId = activity.myId;
        int gunId = activity.legionId;
        String app = "0";
        try {
            // If the "app" string resource cannot be found, the value stays "0".
            int id = activity.getId("app", "string");
            app = activity.getResources().getString(id);
        } catch (Exception e) {}

        StringBuilder strBuf = new StringBuilder();
        strBuf.append(URL_INFO);
        strBuf.append(myId); //IDを設定
        strBuf.append("&os="); strBuf.append("1");//OSの設定
        strBuf.append("&gun_id="); strBuf.append(gunId); //軍IDを設定
        strBuf.append("&flg="); strBuf.append(inOut); //フラグ
        strBuf.append("&version="); strBuf.append(activity.appVersion); //アプリバージョン
        strBuf.append("&app="); strBuf.append(app);
        strBuf.append("&lang="); strBuf.append("ja"); //言語
        return strBuf;
    }

    /**
    * 画像データの取得を要求するメソッド
    * @param url 画像データのURL
    */
    void getMyLegionImg(String url) {
        myLegionImgUrl = url;
        getImgData(url);
    }
    void getEnemyLegionImg(String url) {
        enemyLegionImgUrl = url;
        getImgData(url);
    }

    /**
    * 通信結果のテキストを受け取るメソッド
    * @param url リクエストURL
    * @param txt テキストデータ
    */
    private void resultHTTP(String url, String txt) {
        // A null body is ignored, so the queue entry stays and is resent later.
        if (txt == null) return;
        mIntervalCount = 1;
        // The oldest queued entry is removed whichever info URL actually answered.
        if (url.contains(URL_INFO)) {
            mView.setInfo(txt);
            synchronized (mConnectUrlList) {
                if (mConnectUrlList.size() > 0) {
                    mConnectUrlList.remove(0);
                }
            }
        }
    }

    /**
    * 通信結果の画像を受け取るメソッド
    * @param url リクエストURL
    * @param img 画像データ
    */
    private void resultHTTP(String url, Bitmap img) {
        if (img == null) return;
        mIntervalCount = 1;
        // The two checks are independent, so one bitmap can fill both sides if the URLs match.
        if (myLegionImgUrl != null && url.contains(myLegionImgUrl)) {
            mView.setLegionImg(0,  img);
        }
        if (enemyLegionImgUrl != null && url.contains(enemyLegionImgUrl)) {
            mView.setLegionImg(1,  img);
        }
    }

    private void getStringData(String url) {
        // Each request runs on its own new thread, and the result callbacks run on that thread.
        getStringDataThread getLogin = new getStringDataThread(url);
        getLogin.start();
    }

    private void getImgData(String url) {
        getImgDataThread downLoadImg = new getImgDataThread(url);
        downLoadImg.start();
    }

    private class getStringDataThread extends Thread {
        private String mUrl = "";

        getStringDataThread(String url) {
            mUrl = url;
        }

        public void run() {
            HttpURLConnection conn = null;
            InputStream input = null;
            try {
                URL url = new URL(ServerSetting.url(mUrl));
                // 接続オブジェクトを生成
                conn = (HttpURLConnection)url.openConnection();
                // リクエストメソッドをGETに設定
                conn.setRequestMethod("GET");
                // Content-Typeを設定
                conn.setRequestProperty("Content-Type", "UTF-8");

                // 接続する
                conn.connect();
                // データを取得するためのInputStreamを取得
                input = conn.getInputStream();

                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int length;
                // Reads until read returns -1 at the end of the stream, collecting every chunk.
                while ((length = input.read(data)) > 0) {
                    temp.write(data, 0 , length);
                }
                data = temp.toByteArray();
                // Bytes are decoded with the platform's default charset.
                String txt = new String(data);
                resultHTTP(mUrl, txt);
            } catch(Exception e){
                // On failure no result is delivered, so a queued URL is retried by upDate.
                e.printStackTrace();
                Log.d("テスト", "テキストHTTP" + mUrl);
            } finally {
                try {
                    if (input != null) input.close();
                } catch (Exception e) {}
                if (conn != null) conn.disconnect();
            }
        }
    }

    private class getImgDataThread extends Thread {
        private String mUrl = "";

        getImgDataThread(String url) {
            mUrl = url;
        }

        public void run() {
            HttpURLConnection conn = null;
            InputStream input = null;
            try {
                URL url = new URL(ServerSetting.url(mUrl));
                // 接続オブジェクトを生成
                conn = (HttpURLConnection)url.openConnection();
                // リクエストメソッドをGETに設定
                conn.setRequestMethod("GET");

                // 接続する
                conn.connect();
                // データを取得するためのInputStreamを取得
                input = conn.getInputStream();

                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int length;
                while ((length = input.read(data)) > 0) {
                    temp.write(data, 0 , length);
                }

                data = temp.toByteArray();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, using a quarter of the
                // pixels.
                options.inSampleSize = 2;
                options.inJustDecodeBounds = false;
                // decodeByteArray returns null for undecodable data, which resultHTTP ignores.
                Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                resultHTTP(mUrl, img);
            } catch(Exception e){
                Log.d("テスト", "画像HTTP" + mUrl);
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) input.close();
                } catch (Exception e) {}
                if (conn != null) conn.disconnect();
            }
        }
    }
}
