/*
 * Gives activity subclasses helpers that find views, resources and strings by resource name
 * instead of by generated ID. Every view helper resolves the name through getView, which calls
 * getId and getIdentifier, and does nothing when no view is found. The integer settings ui, app
 * and nora are read from string resources. getMainClass and getTutorialClass combine ui with the
 * config preferences to pick an activity class by name. The loading helpers expect a view named
 * imageViewLoading with an AnimationDrawable background inside a container named
 * linearLayoutLoading.
 */
package jp.peldavio.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class BaseActivity extends Activity {

    /*
     *  初期化系メソッド群
     */

    // アプリケーションのバージョンを取得
    public String getVersionName() {
        // Fallback returned when the package lookup throws or yields no PackageInfo; versionName
        // itself may still be null if the manifest sets none.
        String ret = "5.5.5";

        try {
            // The lookup asks for this app's own package, and NameNotFoundException is caught
            // together with runtime errors, so callers get the fallback rather than an exception.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (pi != null) {
                ret = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }

        return ret;
    }

    // リソースIDを取得
    public int getId(String name, String type) {
        int id = 0;

        try {
            // getIdentifier returns 0 when no resource of that name and type exists in this
            // package, so 0 is the not-found value callers receive; a caught runtime error also
            // gives 0.
            id = getResources().getIdentifier(name, type, getPackageName());
        } catch (RuntimeException ignored) {
        }

        return id;
    }

    // View系のインスタンスを取得
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(String name) {
        View view = null;

        try {
            // A name with no id resource gives id 0; in either case a missing view comes back as
            // null, which the helpers below check before use.
            int id = getId(name, "id");
            view = findViewById(id);
        } catch (RuntimeException ignored) {
        }

        // The cast is unchecked because of erasure, so a wrong type fails only where the caller
        // assigns or casts the result, with ClassCastException. Helpers that cast to ImageView or
        // TextView therefore require the named view to be one.
        return (T) view;
    }

    // 文字列(リソース)を取得
    public String getString(String name) {
        String str = "";

        try {
            String type = "string";
            // An unknown name gives id 0, and getString then throws Resources.NotFoundException, a
            // RuntimeException, so the result stays the empty string.
            str = getResources().getString(getId(name, type));
        } catch (RuntimeException ignored) {
        }

        return str;
    }
    public String getString(String name, Object formatArg) {
        String str = "";

        try {
            String type = "string";
            // Same lookup, with one argument filled into the resource's format specifiers; a
            // missing resource again yields an empty string.
            str = getResources().getString(getId(name, type), formatArg);
        } catch (RuntimeException ignored) {
        }

        return str;
    }

    // アプリ種別
    public int getApp() {
        // The app resource must hold a decimal integer; if it is absent, getString returns an
        // empty string and parseInt throws NumberFormatException, which nothing here catches.
        return Integer.parseInt(getString("app"));
    }

    // UI種類
    public int getUi() {
        // Same parsing rule as getApp. getMainClass and getTutorialClass call this outside their
        // catch, so a missing or non-numeric ui resource makes them throw instead of returning
        // null.
        return Integer.parseInt(getString("ui"));
    }

    // ノラ
    public int getNora() {
        return Integer.parseInt(getString("nora"));
    }

    /*
     *  各種レイアウト系メソッド群
     */

    // 要素のレイアウトを設定
    public void setLayoutParams(String name, RelativeLayout.LayoutParams param) {
        // A name that resolves to no view is ignored, so a layout without this element is skipped
        // silently; the same holds for every name-based setter below.
        View view = getView(name);

        if (view != null) {
            view.setLayoutParams(param);
        }
    }
    public void setLayoutParams(String name, LinearLayout.LayoutParams param) {
        View view = getView(name);

        if (view != null) {
            view.setLayoutParams(param);
        }
    }
    public void setLayoutParams(String name, FrameLayout.LayoutParams param) {
        View view = getView(name);

        if (view != null) {
            view.setLayoutParams(param);
        }
    }

    // ImageViewの背景と画像を取り除く
    public void removeImage(String name) {
        ImageView img = (ImageView)getView(name);

        if (img != null) {
            // Clears both the background and the foreground drawable, so neither an earlier image
            // nor an earlier background stays visible.
            img.setBackground(null);
            img.setImageDrawable(null);
        }
    }

    // 要素のBitmapを設定
    public void setImageBitmap(String name, Bitmap bitmap) {
        ImageView img = (ImageView)getView(name);

        if (img != null) {
            try {
                // An OutOfMemoryError here is caught and only logged, so the call returns
                // normally.
                img.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    // 要素のDrawableを設定
    public void setImageResource(String name, String resource) {
        ImageView img = (ImageView)getView(name);

        if (img != null) {
            img.setImageResource(getId(resource, "drawable"));
        }
    }
    public void setBackgroundResource(String name, String resource) {
        View view = getView(name);

        if (view != null) {
            // An unknown drawable name gives id 0, which setBackgroundResource treats as removing
            // the background.
            view.setBackgroundResource(getId(resource, "drawable"));
        }
    }

    // 要素の背景色を設定
    public void setBackgroundColor(String name, int color) {
        View view = getView(name);

        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    // 要素のテキストを設定
    public void setText(String name, String text) {
        TextView textView = (TextView)getView(name);

        if (textView != null) {
            textView.setText(text);
        }
    }
    public void setText(String name, String text, int color) {
        TextView textView = (TextView)getView(name);

        if (textView != null) {
            textView.setTextColor(color);
            textView.setText(text);
        }
    }
    public void setText(String name, String text, int color, int dp) {
        TextView textView = (TextView)getView(name);

        if (textView != null) {
            textView.setTextSize(dp);
            textView.setTextColor(color);
            textView.setText(text);
        }
    }

    // テキストカラーを設定
    public void setTextColor(String name, int color) {
        TextView textView = (TextView)getView(name);

        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    // テキストサイズを設定
    public void setTextSize(String name, int size) {
        TextView textView = (TextView)getView(name);

        if (textView != null) {
            textView.setTextSize(size);
        }
    }

    // フォントを設定
    public void setTypeface(String name, Typeface typeface) {
        TextView textView = (TextView)getView(name);

        if (textView != null) {
            textView.setTypeface(typeface);
        }
    }

    // 要素の透明度を設定
    public void setAlpha(String name, float alpha) {
        View view = getView(name);

        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    // 要素の表示状態を設定
    public void setVisibility(String name, int visibility) {
        View view = getView(name);

        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    // 要素の表示状態を取得
    public int getVisibility(String name) {
        View view = getView(name);

        if (view != null) {
            return view.getVisibility();
        }

        // A missing view reports GONE, so callers cannot tell an absent element from a hidden one.
        return View.GONE;
    }

    // 要素のアニメーションを開始
    public void startAnimation(String name, Animation animation) {
        View view = getView(name);

        if (view != null && animation != null) {
            try {
                // The view is made visible before the animation starts, so an element hidden by
                // stopAnimation shows again. A null animation leaves visibility untouched.
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    // 要素のアニメーションを停止
    public void stopAnimation(String name) {
        View view = getView(name);

        if (view != null) {
            try {
                // Hides the view, then cancels any property animation started through animate()
                // and clears any view Animation, so both animation systems stop.
                view.setVisibility(View.INVISIBLE);
                view.animate().cancel();
                view.clearAnimation();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /*
     *  各種Intent系メソッド群
     */

    // UIに応じたactivityクラス
    public Intent getMainClass() {
        try {
            String name = "";
            // From UI version 3 the class name comes from the main_class string resource. Below 3,
            // the classicCheck flag in the config preferences picks between two fixed class names.
            if (getUi() >= 3) {
                // UI3 以降
                name = getString("main_class");
            } else {
                // UI2 以前
                SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
                if (pref.getBoolean("classicCheck", false)) {
                    name = "UI1MainActivity";
                } else {
                    name = "UI2MainActivity";
                }
            }

            // Names resolve relative to the app package. For example, package p and name
            // UI2MainActivity give p.UI2MainActivity. An empty main_class resource gives p., which
            // fails to load, so the method returns null.
            name = getPackageName() + "." + name;
            return new Intent(getApplicationContext(), Class.forName(name));
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    // UIに応じた説明クラス
    public Intent getTutorialClass() {
        try {
            String name = "";
            if (getUi() >= 3) {
                // UI3以降
                name = "UI3TutorialActivity";
            } else {
                // UI2 以前: the classic setting has its own tutorial, as getMainClass has its main
                // screen
                SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
                // For example, ui 2 without classicCheck gives UI2TutorialActivity, and ui 1 gives
                // UI1TutorialActivity whatever the preference says.
                name = pref.getBoolean("classicCheck", false) ? "UI1TutorialActivity" : "UI" + getUi() + "TutorialActivity";
            }

            name = getPackageName() + "." + name;
            return new Intent(getApplicationContext(), Class.forName(name));
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /*
     *  その他メソッド
     */

    // SoundLiteクラスのインスタンスを初期化して取得
    public SoundLite getSound() {
        // Each of the three switches defaults to on when the config preferences have never stored
        // it. A new SoundLite is built on every call.
        SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
        boolean enableBgm = pref.getBoolean("configBgm", true);
        boolean enableSe = pref.getBoolean("configSe", true);
        boolean enableVoice = pref.getBoolean("configVoice", true);

        return new SoundLite(getApplicationContext(), enableBgm, enableSe, enableVoice);
    }

    // LOADINGのサイズを設定
    public void setupLoading() {
        // circleSize in the frame preferences defaults to 0, which sizes the spinner 0 by 0. The
        // same pixel value is used for width and height, so the spinner stays square.
        int sub = getSharedPreferences("frame", MODE_PRIVATE).getInt("circleSize", 0);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(sub, sub);

        setLayoutParams("imageViewLoading", param);
    }

    // LOADINGを開始
    public void showLoading() {
        ImageView img = (ImageView)getView("imageViewLoading");

        if (img != null) {
            // The background must be an AnimationDrawable, or this cast throws ClassCastException;
            // with no background the cast gives null and the start is skipped.
            AnimationDrawable anim = (AnimationDrawable)img.getBackground();
            if (anim != null) {
                if (!anim.isRunning()) {
                    // The animation starts only when it is not already running, so repeated calls
                    // do not restart the frames. The container below is shown even when the image
                    // view is missing.
                    anim.start();
                }
            }
        }

        setVisibility("linearLayoutLoading", View.VISIBLE);
    }

    // LOADINGを停止
    public void hideLoading() {
        ImageView img = (ImageView)getView("imageViewLoading");

        if (img != null) {
            AnimationDrawable anim = (AnimationDrawable)img.getBackground();
            if (anim != null) {
                if (anim.isRunning()) {
                    anim.stop();
                }
            }
        }

        // Mirrors showLoading but uses GONE, so the hidden container also stops taking layout
        // space.
        setVisibility("linearLayoutLoading", View.GONE);
    }
}
