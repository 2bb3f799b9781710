package jp.peldavio.nora;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Sound;
import jp.peldavio.system.TransparentActivity;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener,
        MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback,ExInterface, Core2.CoreInterface {

    private String currentUrl = null;
    private LinearLayout scrollNavView = null;
    private MarqueeView marqueeView = null;
    private boolean backView = false;
    private boolean tickerVisible = true;
    private boolean menuVisible = true;
    private boolean loading2Visible = false;
    private int bootFlag = 0;
    private Intent nsIntent;
    private Dialog dialog;
    private Sound sound;

//-----------------------------------------------menuPage(非同期処理)-----------------------------------------------------------

    private static class loadMypageJsonAsync extends AsyncTask<Object, Object, Integer> {
        /**
         * The weak reference lets a finished Activity be collected while the task runs.
         */
        private WeakReference<UI2MainActivity> reference;

        private loadMypageJsonAsync(UI2MainActivity activity){
            this.reference = new WeakReference<UI2MainActivity>(activity);
        }

        protected Integer doInBackground(Object... object){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                // When the Activity is gone, this returns 1 and onPostExecute does nothing.
                return 1;
            } else {
                return activity.loadMypageJsonBack();
            }
        }

        protected void onPostExecute(Integer returnFlag){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return;
            } else {
                activity.loadMypageJsonPost(returnFlag);
            }
        }
    }

//-----------------------------------------------------------------------------------------------

    private static class loadPlateAsync extends AsyncTask<Object, Object, Object> {
        private WeakReference<UI2MainActivity> reference;

        private loadPlateAsync(UI2MainActivity activity){
            this.reference = new WeakReference<UI2MainActivity>(activity);
        }

        @Override
        protected void onPreExecute(){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return;
            } else {
                activity.deleteBitmapPlate();
            }
        }

        protected Object doInBackground(Object... object){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return null;
            } else {
                activity.loadBitmapPlate();
            }

            return null;
        }

        protected void onPostExecute(Object object){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return;
            } else {
                activity.setBitmapPlate();
            }
        }
    }

//-----------------------------------------------WebViewClient-----------------------------------------------------------

    private class WebViewClientWapper extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            // The version check keeps the WebResourceRequest calls off SDKs below 21. There, url
            // stays empty.
            String url = Build.VERSION.SDK_INT >= 21 ? request.getUrl().toString() : "";
            return UI2MainActivity.this.onUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            return UI2MainActivity.this.onUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            String url = "";
            String method;
            // Below API 21, url and method are both empty strings.
            if(Build.VERSION.SDK_INT >= 21){
                method = request.getMethod();
                url = request.getUrl().toString();
            } else {
                method = "";
            }
            return UI2MainActivity.this.onUrlLoading(url, method);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
            return UI2MainActivity.this.onUrlLoading(url, "");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // These URLs return before anything else, so they never touch the back history, the
            // current URL, the member menu or the ticker.
            if(url.contains("about:blank") || url.contains("android_asset") || url.contains("http://app.example/api/")
                    || url.contains("/menu.php") || url.contains("/st.php") || url.contains("/cat.php")
                    || url.equals("http://app.example/")){
                return;
            }

            // boot.php returns here, so event and api=on checks are skipped for it.
            if(url.contains("boot.php")){
                UI2MainActivity.this.showLoading2();
                return;
            }
            if(url.contains("video_native.php")){
                UI2MainActivity.this.showSceneVideo(url);
                return;
            }

            //イベント達成
            if(url.contains("event_")){
                // Only the first matching event is handled. "event_aj1=yes" does not match
                // "event_aj11=yes", because "=" must follow directly. Note that aj100 maps to 200,
                // not 100.
                if(url.contains("event_tj2=yes")){
                    UI2MainActivity.this.actionCompleteTJ();
                } else if(url.contains("event_aj1=yes")){
                    UI2MainActivity.this.checkEventAJ(101);
                } else if(url.contains("event_aj2=yes")){
                    UI2MainActivity.this.checkEventAJ(102);
                } else if(url.contains("event_aj3=yes")){
                    UI2MainActivity.this.checkEventAJ(103);
                } else if(url.contains("event_aj4=yes")){
                    UI2MainActivity.this.checkEventAJ(104);
                } else if(url.contains("event_aj11=yes")){
                    UI2MainActivity.this.checkEventAJ(111);
                } else if(url.contains("event_aj12=yes")){
                    UI2MainActivity.this.checkEventAJ(112);
                } else if(url.contains("event_aj13=yes")){
                    UI2MainActivity.this.checkEventAJ(113);
                } else if(url.contains("event_aj14=yes")){
                    UI2MainActivity.this.checkEventAJ(114);
                } else if(url.contains("event_aj15=yes")){
                    UI2MainActivity.this.checkEventAJ(115);
                } else if(url.contains("event_aj16=yes")){
                    UI2MainActivity.this.checkEventAJ(116);
                } else if(url.contains("event_aj100=yes")){
                    UI2MainActivity.this.checkEventAJ(200);
                }
            }

            // Returns before the history step, so this URL is never saved as current. Instead, the
            // page is loaded again with the session id replaced.
            if(url.contains("api=on")){
                UI2MainActivity.this.loadIndexJson();
                UI2MainActivity.this.setLoadingImage();
                view.loadUrl(UI2MainActivity.this.replaceSessionId(url));
                return;
            }

            // The af_click_pc and mail/index_sp.php pages are kept out of the history, the menu
            // toggle and the current URL.
            if(url.contains("app.example/") && !url.contains("af_click_pc") && !url.contains("mail/index_sp.php")){
                //戻るボタン用にURL保存(戻る操作中は保存しない)
                if(!UI2MainActivity.this.backView){
                    UI2MainActivity.this.setBackUrl(false, UI2MainActivity.this.currentUrl);
                } else {
                    UI2MainActivity.this.backView = false;
                }
                UI2MainActivity.this.toggleMemberMenu(url);
                if(UI2MainActivity.this.marqueeView != null){
                    UI2MainActivity.this.marqueeView.setText("");
                }
                UI2MainActivity.this.currentUrl = UI2MainActivity.this.bootFlag == 0 ? url + "&boot=on" : url;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // Blank and asset pages leave loading1 showing. The URLs in the next check hide it but
            // skip the rest.
            if(url.contains("about:blank") || url.contains("android_asset")){
                return;
            }
            UI2MainActivity.this.hideLoading1();

            if(url.contains("http://app.example/api/") || url.contains("/menu.php") || url.contains("/st.php")
                    || url.contains("/cat.php") || url.contains("play.php") || url.contains("video_native.php")
                    || url.equals("http://app.example/")){
                return;
            }

            if(UI2MainActivity.this.loading2Visible){
                UI2MainActivity.this.hideLoading2();
            }
            // Fades the navigation in only when it is hidden.
            if(UI2MainActivity.this.scrollNavView != null
                    && UI2MainActivity.this.scrollNavView.getVisibility() == View.GONE){
                UI2MainActivity.this.startAlpha(1);
            }

            if(url.contains("push=on")){
                // startService can throw, for example when the app may not start services at that
                // moment. The error is only printed, so the schedule below is still set.
                try {
                    if(UI2MainActivity.this.nsIntent != null){
                        UI2MainActivity.this.startService(UI2MainActivity.this.nsIntent);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                TransparentActivity.setSchedule(UI2MainActivity.this, true);
            } else if(url.contains("taikai=on")){
                //退会時は通知を止める
                SharedPreferences sp = UI2MainActivity.this.getSharedPreferences("config", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("configNs", false);
                editor.putBoolean("deleted", true);
                editor.apply();
                UI2MainActivity.this.cancelNotification("all");
                UI2MainActivity.this.stopService(UI2MainActivity.this.nsIntent);
            }

            if(url.contains("read_ui=yes")){
                UI2MainActivity.this.loadUiJson();
            }
            if(url.contains("jingle=") && UI2MainActivity.this.sound != null){
                UI2MainActivity.this.sound.startJingleAsync(url);
            }

            if(url.contains("app.example/") && !url.contains("af_click_pc") && !url.contains("mail/index_sp.php")
                    && !url.contains("menu=no") && !url.contains("app.example/mobile/index.php")
                    && UI2MainActivity.this.tickerVisible && !url.contains("/boot.php")
                    && !url.contains("/play.php")){
                if(url.contains("voice=") && UI2MainActivity.this.sound != null){
                    // A voice named in the URL uses dirIndex 2, while the ticker voice below uses
                    // dirIndex 1.
                    UI2MainActivity.this.sound.startVoiceAsync(url + "&dirIndex=2");
                }
                if(url.contains("ticker=")){
                    UI2MainActivity.this.changeTicker(url);
                } else {
                    int voiceNo = UI2MainActivity.this.showTicker();
                    //初回表示時はボイスを鳴らさない
                    if(UI2MainActivity.this.bootFlag == 0){
                        UI2MainActivity.this.bootFlag = 1;
                    } else if(!url.contains("jingle=") && UI2MainActivity.this.sound != null){
                        UI2MainActivity.this.sound.startVoiceAsync("voice=" + voiceNo + "&dirIndex=1");
                    }
                }
            }

            if(UI2MainActivity.this.menuVisible){
                UI2MainActivity.this.showTitleView(view.getTitle());
            }
        }
    }

    /**
     * This is a minimal client for pages shown in a dialog.
     */
    private class WebViewClientMin extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            /////////////ダイアログ/////////
            if(UI2MainActivity.this.dialog != null){
                // The dialog is cleared after dismissing, so later clicks do not dismiss it again.
                UI2MainActivity.this.dialog.dismiss();
                UI2MainActivity.this.dialog = null;
            }
            UI2MainActivity.this.onClickWeb(url);
            // Every link goes to onClickWeb. Returning true stops the WebView from loading it
            // itself.
            return true;
        }
    }

//-----------------------------------------------Timer-----------------------------------------------------------

    private static class TimerHandler extends Handler {
        private WeakReference<UI2MainActivity> reference;

        private TimerHandler(UI2MainActivity activity){
            this.reference = new WeakReference<UI2MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message message){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return;
            }
            activity.updateTimeLabel();
            //1秒ごとに更新
            sendMessageDelayed(obtainMessage(), 1000L);
        }
    }

}
