/*
 * Runs callbacks and HTTP requests for an object that implements CoreInterface, which must be the
 * Context given to the constructor. The sendMessage and sendMessageDelayed overloads wrap a
 * Message in SendMessage and post it to a Handler bound to the constructing thread, where run
 * hands it to recvMessage. sendRequest starts a SendRequest AsyncTask on a thread pool; it fetches
 * text by GET or POST, or fetches a Bitmap, and delivers the result through recvRequest. remove()
 * cuts both paths, because later sends do nothing and queued messages and finished requests find
 * cif null. The user agent is a static field shared by all instances.
 */
package jp.peldavio.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class Core2 {

    /*
     *  定数/変数
     */

    // ユーザーエージェントの値を保持
    private static String userAgent = null;

    // メインアクティビティや反応すべきオブジェクト
    private CoreInterface cif = null;

    // コールバック用ハンドラ
    private Handler handler = null;

    // CoreInterface インターフェイス
    public interface CoreInterface {
        // メッセージを受け取ったときのイベント
        void recvMessage(Message message);

        // データを受け取ったときのイベント
        void recvRequest(int what, String text, Bitmap image);
    }

    // メッセージを CoreInterface へ渡すラッパークラス
    private class SendMessage implements Runnable {
        // メッセージオブジェクトのインスタンス
        private Message msg;

        // コンストラクタ
        SendMessage(Message msg) {
            this.msg = msg;
        }

        // ディスパッチ
        @Override
        public void run() {
            // cif is read when the message is dispatched, not when it is posted, so a message
            // queued before remove() is dropped.
            if (cif != null) {
                cif.recvMessage(msg);
            }
        }
    }

    // コンストラクタ
    public Core2(Context context) {
        // CoreInterfaceを実装したインスタンスを受け取る
        cif = (CoreInterface)context;

        // new Handler() binds to the Looper of the thread running the constructor, so Core2 must
        // be built on a thread that has a Looper, and every recvMessage runs on that thread. The
        // user agent stored in the device preferences defaults to empty, which getUserAgent later
        // replaces.
        handler = new Handler();

        // ユーザーエージェントを取得する
        userAgent = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("userAgent", "");
    }
    /**
     * Because the field is static, this user agent replaces the value for every Core2 instance and
     * for every request that starts afterwards.
     */
    public Core2(Context context, String ua) {
        // CoreInterfaceを実装したインスタンスを受け取る
        cif = (CoreInterface)context;

        handler = new Handler();

        // ユーザーエージェントを設定する
        userAgent = ua;
    }

    // UserAgent の自動補完
    private static String getUserAgent() {
        // When the stored value is null or empty, builds a fallback from the format below with
        // Build.VERSION.RELEASE and Build.MODEL, and caches it in the static field so later calls
        // reuse it.
        String ua = userAgent;
        if (ua == null || ua.isEmpty()) {
            ua = String.format("Mozilla/5.0 (Linux; Android %s; %s)", Build.VERSION.RELEASE, Build.MODEL);
            userAgent = ua;
        }
        return ua;
    }

    // CoreInterface の参照を開放
    public void remove() {
        // Also clears the shared static user agent, so the next request from any instance rebuilds
        // the fallback unless a constructor sets a value again.
        cif = null;
        handler = null;
        userAgent = null;
    }

    // メッセージオブジェクトを CoreInterface へ送る
    public void sendMessage(int what) {
        if (handler != null) {
            // obtainMessage takes a pooled Message targeted at this handler, but the Message is
            // not sent. It is wrapped in SendMessage and posted as a Runnable, so only recvMessage
            // sees it and the handler never handles it.
            handler.post(new SendMessage(handler.obtainMessage(what)));
        }
    }

    public void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.post(new SendMessage(handler.obtainMessage(what, obj)));
        }
    }

    public void sendMessage(int what, int arg0) {
        if (handler != null) {
            // Overloads that take a single int fill arg1 and leave arg2 at 0.
            handler.post(new SendMessage(handler.obtainMessage(what, arg0, 0)));
        }
    }

    public void sendMessage(int what, int arg0, int arg1) {
        if (handler != null) {
            handler.post(new SendMessage(handler.obtainMessage(what, arg0, arg1)));
        }
    }

    public void sendMessage(int what, int arg0, Object obj) {
        if (handler != null) {
            handler.post(new SendMessage(handler.obtainMessage(what, arg0, 0, obj)));
        }
    }

    public void sendMessage(int what, int arg0, int arg1, Object obj) {
        if (handler != null) {
            handler.post(new SendMessage(handler.obtainMessage(what, arg0, arg1, obj)));
        }
    }

    // メッセージオブジェクトを一定時間後に CoreInterface へ送る
    public void sendMessageDelayed(int what, int delay) {
        if (handler != null) {
            // delay is in milliseconds. After remove() no new delayed message is queued, but
            // messages already queued still run and then find cif null.
            handler.postDelayed(new SendMessage(handler.obtainMessage(what)), delay);
        }
    }

    public void sendMessageDelayed(int what, Object obj, int delay) {
        if (handler != null) {
            handler.postDelayed(new SendMessage(handler.obtainMessage(what, obj)), delay);
        }
    }

    public void sendMessageDelayed(int what, int arg0, int delay) {
        if (handler != null) {
            handler.postDelayed(new SendMessage(handler.obtainMessage(what, arg0, 0)), delay);
        }
    }

    public void sendMessageDelayed(int what, int arg0, Object obj, int delay) {
        if (handler != null) {
            handler.postDelayed(new SendMessage(handler.obtainMessage(what, arg0, 0, obj)), delay);
        }
    }

    public void sendMessageDelayed(int what, int arg0, int arg1, int delay) {
        if (handler != null) {
            handler.postDelayed(new SendMessage(handler.obtainMessage(what, arg0, arg1)), delay);
        }
    }

    public void sendMessageDelayed(int what, int arg0, int arg1, Object obj, int delay) {
        if (handler != null) {
            handler.postDelayed(new SendMessage(handler.obtainMessage(what, arg0, arg1, obj)), delay);
        }
    }

    // アドレス指定されたHTMLソースを非同期で取り出す
    public void sendRequest(int requestId, String targetUrl) {
        // Encoding code 1 means UTF-8 for both request and response, and any other non-zero code
        // means Shift_JIS. An outEncoding of 0 fetches an image instead of text.
        sendRequest(requestId, targetUrl, null, 1, 1);
    }

    public void sendRequest(int requestId, String targetUrl, int encoding) {
        // Here encoding is the response code, so passing 0 fetches a Bitmap.
        sendRequest(requestId, targetUrl, null, 1, encoding);
    }

    public void sendRequest(int requestId, String targetUrl, HashMap<String, String> map) {
        sendRequest(requestId, targetUrl, map, 1, 1);
    }

    public void sendRequest(int requestId, String targetUrl, HashMap<String, String> map, int inEncoding) {
        sendRequest(requestId, targetUrl, map, inEncoding, 1);
    }

    public void sendRequest(int requestId, String targetUrl, HashMap<String, String> map, int inEncoding, int outEncoding) {
        try {
            // THREAD_POOL_EXECUTOR lets several requests run at once, so replies may arrive out of
            // order and requestId tells them apart. If the pool rejects the task, the exception is
            // only logged and no callback ever arrives.
            new SendRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, targetUrl, map, inEncoding, outEncoding);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    // 非同期でHTTP通信を行う
    @SuppressWarnings("unchecked")
    private static class SendRequest extends AsyncTask<Object, Object, Object> {
        /**
         * A weak reference keeps a pending request from holding Core2 and its owner alive. Once
         * Core2 has been collected, the task returns null and reports nothing.
         */
        private WeakReference<Core2> reference;
        private int requestId;
        /**
         * requestId and isImage are written in doInBackground and read in onPostExecute, which
         * AsyncTask runs on the main thread afterwards.
         */
        private boolean isImage;

        private SendRequest(Core2 core) {
            reference = new WeakReference<>(core);
        }

        @Override
        protected Object doInBackground(Object... params) {
            Core2 core = null;
            if (reference != null) {
                core = reference.get();
            }
            if (core == null) {
                return null;
            }

            // params must follow the order built in sendRequest: id, URL, optional map, request
            // code, response code, with the numbers boxed as Integer.
            requestId = (Integer)params[0];
            String targetUrl = (String)params[1];
            HashMap<String, String> map = (HashMap<String, String>)params[2];
            int inEncoding = (Integer)params[3];
            int outEncoding = (Integer)params[4];

            // outEncoding 0 は画像取得
            if (outEncoding == 0) {
                isImage = true;
                return sendRequestImage(targetUrl);
            }

            isImage = false;
            String outCharset = "UTF-8";
            // Only 1 selects UTF-8. For example, an outEncoding of 2 or -1 decodes the response as
            // Shift_JIS.
            if (outEncoding == 1) {
                outCharset = "UTF-8";
            } else {
                outCharset = "Shift_JIS";
            }

            // With no map the request is a plain GET and inEncoding is ignored; with a map, even
            // an empty one, it is a POST.
            if (map == null) {
                return sendRequest(targetUrl, outCharset);
            } else {
                String inCharset = "UTF-8";
                if (inEncoding == 1) {
                    inCharset = "UTF-8";
                } else {
                    inCharset = "Shift_JIS";
                }

                return sendRequest(targetUrl, map, inCharset, outCharset);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Core2 core = null;
            if (reference != null) {
                core = reference.get();
            }
            // Nothing is delivered once the owner has been collected or remove() has cleared cif.
            if (core == null || core.cif == null) {
                return;
            }

            // Every failure, from a network error to an undecodable image, arrives as recvRequest
            // with both text and image null, so callers cannot tell the causes apart.
            if (result == null) {
                core.cif.recvRequest(requestId, null, null);
            } else if (isImage) {
                core.cif.recvRequest(requestId, null, (Bitmap)result);
            } else {
                core.cif.recvRequest(requestId, (String)result, null);
            }
        }
    }

    // 指定されたサーバに送信してHTMLソースを取り出して返す
    private static String sendRequest(String url, HashMap<String, String> map, String inCharset, String outCharset) {
        StringBuilder sb = new StringBuilder();

        // Pairs are joined with & in HashMap iteration order, which is unspecified. Keys go in as
        // given, and only non-empty values are URL-encoded in inCharset; for example, a value a b
        // becomes a+b. An empty value gives key=, and a null value is appended as the word null.
        Set<Map.Entry<String, String>> set = map.entrySet();
        for(Map.Entry<String, String> entry : set) {
            // 項目ごとの区切り文字
            if(sb.length() != 0) {
                sb.append("&");
            }

            // 値をURLエンコード
            String key = entry.getKey();

            String data = entry.getValue();
            if (data != null && !data.equals("")) {
                try {
                    data = URLEncoder.encode(data, inCharset);
                } catch (UnsupportedEncodingException e) {
                    // If the charset is unsupported, the value is appended unencoded.
                    e.printStackTrace();
                }
            }

            sb.append(key);
            sb.append("=");
            sb.append(data);
        }

        try {
            // HTTP通信
            URL u = new URL(ServerSetting.url(url));
            // The URL is first passed through ServerSetting.url. Any failure, from building the
            // URL to reading the reply, is caught below and turns into null.
            HttpURLConnection http = (HttpURLConnection)u.openConnection();
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);

            // POSTする値を設定
            http.setRequestProperty("Content-Length", String.valueOf(sb.length()));
            http.setRequestMethod("POST");
            http.setRequestProperty("Connection", "Keep-Alive");
            http.setRequestProperty("User-Agent", getUserAgent());

            // The body is written in inCharset with autoflush, and closing the stream finishes the
            // upload before getInputStream reads the reply. An error status makes getInputStream
            // throw, which also ends in null.
            PrintStream ps = new PrintStream(http.getOutputStream(), true, inCharset);
            ps.print(sb.toString());
            ps.close();

            // レスポンス取得
            return InputStreamToString(http.getInputStream(), outCharset);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 失敗時
        return null;
    }

    // 指定された URL へ接続して HTML ソースを返す
    private static String sendRequest(String url, String outCharset) {
        try {
            // HTTP通信
            URL u = new URL(ServerSetting.url(url));
            // No output is enabled, so HttpURLConnection sends a GET.
            HttpURLConnection http = (HttpURLConnection)u.openConnection();

            // リクエストヘッダを設定
            http.setRequestProperty("Connection", "Keep-Alive");
            http.setRequestProperty("User-Agent", getUserAgent());

            // レスポンス取得
            return InputStreamToString(http.getInputStream(), outCharset);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 失敗時
        return null;
    }

    // 与えられたストリームからデータを取り出して文字列として返す
    private static String InputStreamToString(InputStream in, String inCharset) {
        String html = null;

        try {
            // readLine drops line terminators and the lines are joined with no separator, so a
            // reply of a, newline, b comes back as ab.
            BufferedReader br = new BufferedReader(new InputStreamReader(in, inCharset));
            StringBuilder sb = new StringBuilder();

            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }

            br.close();
            in.close();
            html = sb.toString();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the stream on every path, including when reading fails.
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return html;
    }

    // Bitmapファイルをダウンロード
    private static Bitmap sendRequestImage(String url) {
        Bitmap image = null;

        try {
            // HTTP通信
            URL u = new URL(ServerSetting.url(url));
            // openStream sends a plain GET without the User-Agent header that the text requests
            // set.
            InputStream in = u.openStream();

            try {
                // decodeStream returns null when the data is not a decodable image. That null,
                // like an OutOfMemoryError caught below, is reported as a failed request.
                image = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return image;
    }
}
