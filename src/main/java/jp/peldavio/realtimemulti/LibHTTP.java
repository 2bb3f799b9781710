/*
 * Builds request URLs for the status, result, online-count and background-image endpoints, and
 * performs blocking requests that return either the response body as one string or a decoded
 * Bitmap. The static URL builders only assemble strings. sendRequest and the image loaders pass
 * the URL through ServerSetting.url before opening it. Every network method catches any exception,
 * prints it and returns null, so callers must treat null as failure.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import jp.peldavio.common.ServerSetting;

/**
 * HTTP通信のライブラリ
 * 
 */
class LibHTTP {
    private MainView mView;

    private static final String URL_PELDAVIO = "http://studio.example";
    private static final String URL_STATUS = URL_PELDAVIO + "/api/status_get.php";
    private static final String URL_RESULT = URL_PELDAVIO + "/api/vs_result_gun.php";

    LibHTTP(final MainView view) {
        mView = view;
    }

    /**
     * 武将ステータス取得URL取得
     */
    static String getUrlStatus(DataUnit unit) {
        // With userId 5 and isMy true, the result ends in "?id=5&game=11&game2=2&own=yes&json=on";
        // for other units the own flag is left out.
        StringBuilder sb = new StringBuilder();
        sb.append(URL_STATUS);
        sb.append("?id=");      //会員ID
        sb.append(unit.userId);
        sb.append("&game=");    //元気に不要
        sb.append(11);
        sb.append("&game2=");   //対戦かCOOPか
        sb.append(2);
        if(unit.isMy){
            sb.append("&own=yes");
        }
        sb.append("&json=on");
        return sb.toString();
    }

    /**
     * リザルト提出URL取得
     */
    static String getUrlResult(MainView view, final int gameId) {
        MainActivity a = view.activity;
        // Each value is masked with 0x7FFFFFFF to clear the sign bit, so -5 (0xFFFFFFFB) becomes
        // 0x7FFFFFFB. The key's top bit is also clear, so every XOR result stays below 0x80000000
        // and prints as at most eight hex digits.
        int sc = view.resultId & 0x7FFFFFFF;
        int us = a.userId[0] & 0x7FFFFFFF;
        int wp = a.winPoint & 0x7FFFFFFF;
        int vn = a.getVersionNum() & 0x7FFFFFFF;
        int aIdH = a.myArmyId & 0x7FFFFFFF;
        int aIdB = a.enemyArmyId & 0x7FFFFFFF;
        int gS = a.gameSetting & 0x7FFFFFFF;
        int key = 0x36614A4E;   //＊＊固定値
        // Fields are numbered 01 to 09 and joined by underscores. In field 03, & binds tighter
        // than ^, so gameId is masked before the XOR like the others. Field 06 is a constant
        // written without the key.
        String param = "01:" + Integer.toHexString(sc ^ key) + "_" +
                "02:" + Integer.toHexString(us ^ key) + "_" +
                "03:" + Integer.toHexString(gameId & 0x7FFFFFFF ^ key) + "_" +
                "04:" + Integer.toHexString(wp ^ key) + "_" +
                "05:" + Integer.toHexString(vn ^ key) + "_" +
                "06:" + Integer.toHexString(912345679) + "_" +
                "07:" + Integer.toHexString(aIdH ^ key) + "_" +
                "08:" + Integer.toHexString(aIdB ^ key) + "_" +
                "09:" + Integer.toHexString(gS ^ key);

        StringBuilder sb = new StringBuilder();
        sb.append(URL_RESULT);
        sb.append("?param=");
        sb.append(param);
        return sb.toString();
    }

    /**
     * Unlike the other builders, this one carries a complete base address of its own and adds the
     * per-match gameId as game_id.
     */
    static String getUrlOnlineCount(DataUnit unit, final int gameId) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://studio.example/api/online_count.php?");
        sb.append("id="); //会員ID
        sb.append(unit.userId);
        sb.append("&game="); //元気に不要
        sb.append(11);
        sb.append("&game2="); //対戦かCOOPか
        sb.append(2);
        sb.append("&game_id="); //対戦毎に割り振られるID
        sb.append(gameId);
        return sb.toString();
    }

    /**
     * 背景画像ダウンロードURL取得
     */
    static String getUrlBackBitmap(final String backPath) {
        // backPath is appended as is, and the base has no trailing slash, so backPath needs its
        // own leading slash to form a valid path.
        return URL_PELDAVIO + backPath;
    }

    /**
     * API情報の取得
     */
    static String sendRequest(final String url) {
        try {
            // Any failure lands in the catch and yields null, including a malformed URL, a
            // connection error, or an HTTP error status that getInputStream raises as an
            // IOException.
            URL urlObj = new URL(ServerSetting.url(url));
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            // The User-Agent is filled from the device; for example, release 12 and model X give
            // "Mozilla/5.0 (Linux; Android 12; X)".
            String userAgent = String.format("Mozilla/5.0 (Linux; Android %s; %s)",
                    Build.VERSION.RELEASE, Build.MODEL);
            connection.setRequestProperty("User-Agent", userAgent);
            return InputStreamToString(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String InputStreamToString(InputStream is, String charset) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
        StringBuilder sb = new StringBuilder();
        String str;
        // readLine strips line terminators, so a two-line body "a" then "b" comes back as "ab".
        // The loop ends when readLine returns null at the end of the stream.
        while (true) {
            str = br.readLine();
            if (str == null) {
                break;
            }
            sb.append(str);
        }
        br.close();
        is.close();
        return sb.toString();
    }

    /**
     * 画像のダウンロード（オリジナルサイズ）
     * 
     * @param urlString ダウンロードURL
     * @return 画像ビットマップ
     */
    static Bitmap getImageBitmap(final String urlString) {
        return getImageBitmap(urlString, null);
    }

    /**
     * 画像のダウンロード（1/2サイズ）
     * 
     * @param urlString ダウンロードURL
     * @return 画像ビットマップ
     */
    static Bitmap getImageBitmapScale(final String urlString) {
        // Decodes at half width and height, so an 800x600 image becomes 400x300. RGB_565 stores
        // two bytes per pixel and has no alpha channel.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 2;
        options.inPurgeable = true;
        return getImageBitmap(urlString, options);
    }

    private static Bitmap getImageBitmap(final String urlString, BitmapFactory.Options options) {
        try {
            URL imageUrl = new URL(ServerSetting.url(urlString));
            InputStream imageIs = imageUrl.openStream();
            Bitmap bi;
            // decodeStream returns null rather than throwing when the bytes are not a decodable
            // image, so null can come from either branch as well as from the catch.
            if (options != null) {
                bi = BitmapFactory.decodeStream(imageIs, null, options);
            } else {
                bi = BitmapFactory.decodeStream(imageIs);
            }
            imageIs.close();
            return bi;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
