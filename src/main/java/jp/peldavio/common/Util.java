/*
 * Static helpers for an Android app: debug logging, a non-cancelable error dialog, locale
 * switching, query-string cleanup, HTTP GET and POST returning the body as text, regex extraction,
 * numeric-reference rewriting, image loading from URLs or resources, and screen measurements. The
 * network methods resolve addresses through ServerSetting.url and read replies through
 * InputStreamToString. They run synchronously on the calling thread. On failure they print the
 * stack trace and return null, or leave the target view unchanged, rather than throwing.
 */
package jp.peldavio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 汎用クラス
 * 
 */
public class Util {

    /**
     * Writes at debug level under a fixed dash tag; null or empty messages are skipped.
     */
    public static void log(String message) {
        if (message != null && !message.isEmpty()) {
            Log.d("--------------------", message);
        }
    }

    /**
     * Same as above, but under the caller's tag.
     */
    public static void log(String tag, String message) {
        if (message != null && !message.isEmpty()) {
            Log.d(tag, message);
        }
    }

    /**
     * Builds a modal dialog and shows it. The title is the string resource named after the
     * activity's local class name; the message is the battle_boot_error string followed directly
     * by the current time as yyyy/MM/dd HH:mm:ss.
     */
    public static void showDialogBattleBootError(final Activity activity, final int err) {

        // A dialog window cannot be attached to a destroyed activity, so nothing is shown then.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        Resources res = activity.getResources();
        String pn = activity.getPackageName();
        String an = activity.getLocalClassName();

        // getIdentifier returns 0 for an unknown name. Only the title id is checked, so "ok" and
        // "battle_boot_error" must exist, or getString throws.
        int btn_id = res.getIdentifier("ok", "string", pn); //"OK"
        int title_id = res.getIdentifier(an, "string", pn); //ダイアログタイトル
        int message_id = res.getIdentifier("battle_boot_error", "string", pn); //ダイアログメッセージ


        String btn_txt = res.getString(btn_id);
        String title_txt = (title_id != 0) ? res.getString(title_id) : null;
        // The error code is appended only when nonzero and a title was found, e.g. err 3 turns
        // "Title" into "Title【3】".
        if (title_txt != null && err != 0) {
            title_txt += "【" + err + "】";
        }
        String message_txt = res.getString(message_id) + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.JAPAN).format(new Date());

        DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //終了
                activity.finish();
            }
        };

        // ダイアログを生成し、表示
        AlertDialog dialog;

        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        // The back key cannot dismiss the dialog, so the OK button, which finishes the activity,
        // is the only way out.
        ab.setCancelable(false);
        ab.setTitle(title_txt);
        ab.setMessage(message_txt);
        ab.setPositiveButton(btn_txt, click_listener);

        // The dialog's child views exist only after show(), so the font change must come after it.
        dialog = ab.show();
        changeDialogFont(dialog, activity);
    }

    /**
     * Colors the title opaque light blue and applies the bundled gothic font to the title, the
     * message and whichever buttons exist.
     */
    public static void changeDialogFont(AlertDialog dialog, Activity activity) {
        TextView textView = (TextView) dialog.findViewById(
                activity.getResources().getIdentifier("alertTitle", "id", "android"));
        textView.setTextColor(0xff9999ff);
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/logo_type_gothic.otf");
        if (tf == null) {
            return;
        }
        try {
            textView.setTypeface(tf);
            messageView.setTypeface(tf);
            // getButton returns null for a button that was never set; the boot-error dialog sets
            // only the positive one.
            if (positiveButton != null) {
                positiveButton.setTypeface(tf);
            }
            if (negativeButton != null) {
                negativeButton.setTypeface(tf);
            }
        } catch (final RuntimeException re) {
            re.printStackTrace();
        }
    }

    /**
     * Maps locale_id 0 to Japanese (Japan) and every other value to US English. It sets both the
     * JVM default and the app's resource configuration, then returns the language code "ja" or
     * "en".
     */
    public static String setLocale(Context context, int locale_id) {
        String lang = "en";
        Locale locale;
        switch (locale_id) {
            case 0:
                lang = "ja";
                locale = Locale.JAPAN;
                break;
            case 1:
                lang = "en";
                locale = Locale.US;
                break;
            default:
                lang = "en";
                locale = Locale.US;
        }

        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        // Strings fetched from these resources after this call follow the new locale.
        context.getResources().updateConfiguration(conf, null);
        return lang;
    }

    /**
     * Drops every query parameter containing PHPSESSID or api=on. The url must contain '?', or
     * s1[1] is out of bounds, and text after a second '?' is lost. Example:
     * "a.php?x=1&PHPSESSID=ab&api=on" keeps only "x=1&", which gives "a.php?x=1"; if every
     * parameter is dropped the result ends in a bare '?'.
     */
    public static String deleteSessionId(String url) {
        StringBuffer result = new StringBuffer();
        String[] s1 = url.split("\\?");
        String[] s2 = s1[1].split("&");
        result.append(s1[0] + "?");
        for (int i = 0; i < s2.length; i++) {
            if (!s2[i].contains("PHPSESSID") && !s2[i].contains("api=on")) {
                result.append(s2[i]);
                result.append("&");
            }
        }
        // Removes the '&' left after the last kept parameter.
        if (result.toString().lastIndexOf("&") == result.length() - 1) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * @param url
     * @param properties
     * @return タグを含む、コンテンツ
     */
    public static String sendRequest(final String url, final HashMap<String, String> properties) {
        // Builds a form body of key=value pairs joined by '&', in HashMap iteration order, which
        // is unspecified. Non-empty values are URL-encoded as UTF-8, keys are not, and a null
        // value is written as "null".
        String params = "";
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Every entry adds at least "key=", so params is empty only before the first entry,
            // which is why only that entry gets no leading '&'.
            if (!params.equals("")) {
                params += "&";
            }
            String key = entry.getKey();
            String val = entry.getValue();
            if (val != null && !val.equals("")) {
                try {
                    val = URLEncoder.encode(val, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            params += key + "=" + val;
        }

        try {
            URL targetUrl = new URL(ServerSetting.url(url));
            HttpURLConnection con = (HttpURLConnection) targetUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // The length counts chars. Encoded values are ASCII, so it matches the UTF-8 byte
            // count only while the keys are ASCII too.
            con.setRequestProperty("Content-Length", String.valueOf(params.length()));
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("User-Agent",
                    String.format("Mozilla/5.0 (Linux; Android %s; %s)", Build.VERSION.RELEASE,
                            Build.MODEL));

            // The body has to be fully written and the stream closed before the reply is read.
            PrintStream ps = new PrintStream(con.getOutputStream(), true, "UTF-8");
            ps.print(params);
            ps.close();

            // HttpURLConnection throws here for 4xx and 5xx statuses; the catch below turns that
            // into null.
            InputStream stream = con.getInputStream();
            String contents = InputStreamToString(stream, "UTF-8");

            return contents;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param url
     * @return タグを含む、コンテンツ
     */
    public static String sendRequest(String url, String charset) {
        // A plain GET, since no method or output is set; charset decodes the reply.
        try {
            URL targetUrl = new URL(ServerSetting.url(url));
            HttpURLConnection con = (HttpURLConnection) targetUrl.openConnection();

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("User-Agent",
                    String.format("Mozilla/5.0 (Linux; Android %s; %s)", Build.VERSION.RELEASE,
                            Build.MODEL));

            InputStream stream = con.getInputStream();
            String content = InputStreamToString(stream, charset);

            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Defaults the decoding to UTF-8.
     */
    public static String sendRequest(String url) {
        return sendRequest(url, "UTF-8");
    }

    /**
     * @param stream
     * @return タグを含む、コンテンツ
     */
    private static String InputStreamToString(final InputStream stream, final String charset) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            stream.close();
            return sb.toString();
        } catch (Exception e) {
            // On a read or decode failure only the raw stream is closed, and null is returned.
            e.printStackTrace();
            try {
                stream.close();
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }
        return null;
    }

    //HTMLコンテンツの中から指定した文字列で囲まれた部分を抜き出す
    public static String getClipString(final String content, final String pattern) {
        // The pattern needs at least one capturing group, because group(1) of the first match is
        // returned. Example: "<title>(.*?)</title>" on "<title>Hi</title>" gives "Hi". When
        // nothing matches, "" is returned.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    public static String encodeString(String str) {
        // Removes numeric character references, so "a&#12354;b" becomes "ab".
        String ptn = "&#[0-9]+;";

        Pattern p = Pattern.compile(ptn);

        Matcher m = p.matcher(str);

        // replaceAll resets the matcher and rescans from the start, so this find only returns the
        // input unchanged when nothing matches.
        if (!m.find()) {
            return str;
        }
        return m.replaceAll("");
    }

    public static String decodeString(String str) {
        // Wraps each "#digits" in '&' and ';', so "#12354" becomes "&#12354;".
        String ptn = "#[0-9]+";
        Pattern p = Pattern.compile(ptn);
        Matcher m = p.matcher(str);
        if (!m.find()) {
            return str;
        }
        // $0 is the whole match, so each "#digits" becomes "&#digits;".
        return m.replaceAll("&$0;");
    }

    /**
     * @param url     画像のアドレス
     * @param imgview 表示するImageView
     */
    public static void setImageDrawable(final String url, final ImageView imgview) {

        // Blocks for the download; when it fails the view keeps its current image.
        Drawable drawable = getImageDrawable(url);
        if (drawable != null) {
            imgview.setImageDrawable(drawable);
        }
    }

    /**
     * @param url 画像のアドレス
     * @return url が指す画像の Drawable
     */
    public static Drawable getImageDrawable(final String url) {
        Drawable drawable = null;
        InputStream stream = null;
        try {
            URL targetUrl = new URL(ServerSetting.url(url));
            stream = targetUrl.openStream();
            // createFromStream yields null when the data cannot be decoded; "webimg" is only the
            // source name.
            drawable = Drawable.createFromStream(stream, "webimg");
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }
        return drawable;
    }

    /**
     * @param url  画像のアドレス
     * @param view 表示用の ImageView
     */
    public static void setImageBitmap(final String url, final ImageView view) {

        Bitmap bitmap = getImageBitmap(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * @param url 画像のアドレス
     * @return url が指す画像の Bitmap
     */
    public static Bitmap getImageBitmap(final String url) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            URL targetUrl = new URL(ServerSetting.url(url));
            stream = targetUrl.openStream();
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; an
            // oversized image then simply gives null.
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Loads a resource bitmap at its file's own pixel size, with no density scaling.
     */
    public static void setImageBitmap(Resources res, ImageView imageView, int id) {
        Bitmap bmp;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // デフォルトでは画像密度に更新しているため
        // 更新しないようにして読み込む
        options.inScaled = false;
        try {
            bmp = BitmapFactory.decodeResource(res, id, options);
            // Drops the old drawable before setting the new bitmap.
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure it only asks for finalization and garbage collection, and the view keeps
            // its old content. An OutOfMemoryError is not caught here.
            System.runFinalization();
            System.gc();
        }
    }

    public static void deleteBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            // The bitmap's pixel memory is freed at once; it must not be drawn or used after this.
            bitmap.recycle();
        }
    }

    /**
     * Estimates the physical diagonal from pixel size and dpi and calls anything over 6.5 inches a
     * tablet. Example: 1200×1920 pixels at 240 dpi is 5 by 8 inches, and sqrt(25+64) ≈ 9.43 gives
     * true.
     */
    public static boolean isTablet(Context context) {
        boolean result = false;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display disp = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);
            // The int pixel count divided by the float dpi gives float division, so fractional
            // inches are kept.
            double x = Math.pow((metrics.widthPixels / metrics.xdpi), 2);
            double y = Math.pow((metrics.heightPixels / metrics.ydpi), 2);
            double screenInches = Math.sqrt(x + y);
            if (screenInches > 6.5) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isNumber(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // \A and \z anchor the whole string, with an optional leading minus: "-12" passes, while
        // "+12" and "1.5" fail. There is no range check, so a value too large for int still
        // passes.
        String ptn = "\\A[-]?[0-9]+\\z";
        Pattern p = Pattern.compile(ptn);

        Matcher m = p.matcher(str);

        return m.find();
    }

    public static int dipToPx(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to nearest: 3 dip at density 1.5 is
        // 4.5 + 0.5 = 5 px.
        return (int) (dip * scale + 0.5f);
    }
}
