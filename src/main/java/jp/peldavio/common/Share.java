/*
 * Shares the app name and store URL through Facebook, Twitter or LINE, chosen by which share view
 * was tapped. Each target first checks that its app is installed; if not, a matching error text
 * goes into textViewShareError and nothing is launched. Facebook gets an ACTION_SEND intent
 * restricted to its package, carrying only the store URL; Twitter and LINE get ACTION_VIEW intents
 * on their URL schemes carrying the name and URL.
 */
package jp.peldavio.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.peldavio.nora.R;

//-------------------------------------------------
// Facebook, Twitter, Lineでシェアする
//-------------------------------------------------
public class Share {

    private ExInterface exif;

    public Share(ExInterface exif) {
        this.exif = exif;
    }

    public void remove() {
        this.exif = null;
    }

    public void onClickShare(View view) {
        if (exif == null) {
            return;
        }
        Activity activity = exif.getActivity();
        Resources res = activity.getResources();

        // ストアURLを取得
        String store_url = res.getString(R.string.store_url);
        String title = res.getString(R.string.app_name);
        String message = title + "\n" + store_url;

        // The layout must hold this view, since each path writes to it: an error text on a missing
        // app, or an empty text before launching.
        TextView tv = activity.findViewById(R.id.textViewShareError);
        String url = "";
        Intent intent = null;

        switch (view.getId()) {
            case R.id.imageViewShareFb:
                if (!isInstalled("com.facebook.katana")) {
                    tv.setText(res.getString(R.string.share_error_fb));
                    return;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, store_url);
                intent.setPackage("com.facebook.katana");

                break;
            case R.id.imageViewShareTw:
                if (!isInstalled("com.twitter.android")) {
                    tv.setText(res.getString(R.string.share_error_tw));
                    return;
                }

                url = "twitter://post?message=" + message;
                break;
            case R.id.imageViewShareLine:
                if (!isInstalled("jp.naver.line.android")) {
                    tv.setText(res.getString(R.string.share_error_line));
                    return;
                }

                try {
                    // UTF-8 URL encoding turns the newline into %0A and spaces into +, so the
                    // message fits in one path segment.
                    url = "line://msg/text/" + URLEncoder.encode(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
        }

        // Clears an error left by an earlier tap before launching.
        tv.setText("");

        // Only the Facebook branch builds its own intent, so Twitter and LINE fall through to
        // ACTION_VIEW on the URL built above.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // アプリ起動
        activity.startActivity(intent);

        // Each Share launches at most once. exif is null afterwards, so a second onClickShare
        // does nothing.
        remove();
    }

    /**
     * Takes a package name; getPackageInfo throws NameNotFoundException when no package by that
     * name is visible, which is read as not installed.
     */
    private boolean isInstalled(String uri) {
        PackageManager pm = exif.getContext().getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
