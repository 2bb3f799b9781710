package jp.peldavio.nora;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.tapjoy.Tapjoy;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Reward;
import jp.peldavio.common.Sound;
import jp.peldavio.common.Util;
import jp.peldavio.data.FriendStatusData;
import jp.peldavio.data.GunStatusData;
import jp.peldavio.data.MonsterData;
import jp.peldavio.data.MypageData;
import jp.peldavio.data.PageViewData;
import jp.peldavio.data.StatusData;
import jp.peldavio.data.ToolboxData;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;

/**
 * Main UI2 screen. It takes touch, long-click and URL-click events, surface callbacks and Core2
 * request results, and switches between web pages and native "ui2_" layouts.
 */
public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

    private ImageView loadingImage = null, navImage = null;
    private TextView textViewTapPop = null;

    private LinearLayout loadingView = null, navView = null;
    private LinearLayout linearLayoutTapEffect, linearLayoutTapPop;
    private MarqueeView marqueeView = null;
    /**
     * These are static, so every instance shares them and each call to setAnimation1 replaces
     * them. setAnimation2 uses locals with the same names and does not touch these.
     */
    private static AlphaAnimation alphaIn, alphaOut, alphaBlink;
    private Handler handler;
    private boolean register = false, tickerCheck;
    private int nsType = 0, displayWidth;
    private long timeDiff = 0;
    private String currentUrl = null, tabView = null;

    private UI2UiData uiData;
    private UI2UserData userData;
    private ToolboxData toolboxData;
    private FriendStatusData friendStatusData;
    private GunStatusData gunStatusData;
    private MonsterData monsterData;
    private Core2 core;
    private MypageData mypageData;
    private PageViewData pageViewData;
    private TimerHandler timerHandler;
    private StatusData statusData;
    private Sound sound;
    private Reward reward;

    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;

    private AnimationSet showTitleSet = null, hideTitleSet = null, showMenuViewSet = null, hideMenuViewSet = null;
    private AnimationSet showWebViewSet = null, hideWebViewSet = null, tapEffectSet = null;
    private AlphaAnimation tapMenuAlpha = null, tapMenuAlpha2 = null;

    // Refreshes the clock label once per second while the activity is alive
    private static class TimerHandler extends Handler {
        /**
         * Held weakly so a pending tick does not keep a finished activity alive. Once it is
         * collected, the next tick returns without rescheduling and the loop ends.
         */
        private WeakReference<UI2MainActivity> reference;

        private TimerHandler(UI2MainActivity activity) {
            reference = new WeakReference<UI2MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UI2MainActivity activity = null;
            if (reference != null) {
                activity = reference.get();
            }
            if (activity == null) {
                return;
            }
            activity.updateTimeLabel();
            // obtainMessage() has what 0, so removeMessages(0) in onDestroy is what stops this
            // self-rescheduling loop.
            sendMessageDelayed(obtainMessage(), 1000);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Util.log("UI2Main: onResume()");
        // Background music restarts only if a track was playing; 0 means none.
        if (sound != null && sound.bgmNow != 0) {
            sound.restartBgmAsync();
        }

        if (timerHandler == null) {
            timerHandler = new TimerHandler(this);
        }

        if (handler == null) {
            handler = new Handler();
        }

        // Core2 is created once and kept across pauses; only onDestroy releases it.
        if (core == null) {
            core = new Core2(this);
        }
        core.sendRequest(2, "http://game-server.example/get_time.php");
        if (timerHandler != null) {
            // Starts the one-second clock tick; updateTimeLabel applies whatever offset timeDiff
            // holds by then.
            timerHandler.sendEmptyMessage(0);
        }

        // While a btm.php or gacha_mail.php page is open, resuming leaves the phone listener off
        // and the loading view up.
        if (currentUrl == null || (!currentUrl.contains("btm.php") && !currentUrl.contains("gacha_mail.php"))) {
            setListen(true);
            hideLoading2();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.log("UI2Main: onStart()");
        // Paired with endSession in onStop so each visible period is one Tapjoy session.
        Tapjoy.startSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.log("UI2Main: onStop()");
        Tapjoy.endSession();
        if (sound != null) {
            sound.stopBgm();
            sound.stopVoice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("UI2Main: onDestroy()");
        ExApplication.setMainCreated(false);

        Adjust.onPause();

        Handler handler = new Handler();
        // The runnable is read now, so setting sound to null below does not cancel it. It fires
        // 3.5 s later, after this activity's fields are cleared.
        handler.postDelayed(sound.delayStop, 3500);

        if (timerHandler != null) {
            timerHandler.removeMessages(0);
            timerHandler = null;
        }
        if (core != null) {
            core.remove();
            core = null;
        }
        if (sound != null) {
            sound.stopBgm();
            sound.stopVoice();
            sound = null;
        }
        if (reward != null) {
            reward.remove();
            reward = null;
        }
        if (broadcastReceiver != null) {
            // After this, broadcastReceiver is set to null further down, so later code sees it as
            // gone.
            unregisterReceiver(broadcastReceiver);
        }

        // Must run while phoneStateListener is still set. setListen returns early on null, and the
        // listener is only cleared further down.
        setListen(false);
        clearWebView();
        removeImage("imageViewMainBackground");
        if (loadingImage != null) {
            loadingImage.setBackgroundDrawable(null);
            loadingImage = null;
        }
        if (navImage != null) {
            navImage.setImageDrawable(null);
            navImage = null;
        }
        marqueeView = null;
        this.loadingView = null;
        this.navView = null;
        this.linearLayoutTapEffect = null;
        this.linearLayoutTapPop = null;
        this.textViewTapPop = null;
        uiData = null;
        userData = null;
        mypageData = null;
        statusData = null;
        monsterData = null;
        toolboxData = null;
        friendStatusData = null;
        pageViewData = null;
        gunStatusData = null;
        handler = null;
        resetMediaPlayer();
        surfaceView = null;
        surfaceHolder = null;
        phoneStateListener = null;
        broadcastReceiver = null;
        System.runFinalization();
        System.gc();

    }

    /**
     * Keeps the sound's navigator id and the mini image in step. For example, navCharId 3 loads
     * drawable "nav_char_mini3".
     */
    private void changeNavChar() {
        if (null != userData) {
            if (sound != null) {
                sound.navChar = userData.navCharId;
            }
            if (navImage != null) {
                navImage.setImageResource(getId("nav_char_mini" + userData.navCharId, "drawable"));
            }
        }
    }

    /**
     * Does nothing when there is no phone listener.
     */
    private void setListen(Boolean flag) {
        if (phoneStateListener == null) {
            return;
        }
        // 256: signal strength events, 0: stop listening
        int events = flag ? 256 : 0;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, events);
        }
    }

    private void setWebViewBlank() {
        WebView webView = (WebView) getView("webViewMain");
        if (webView != null) {
            String str = "<html><head><title></title></head><body style='background-color:black;'></body></html>";
            // Relative references in the page resolve against the app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "utf-8", null);
        }
    }

    /**
     * Sends request type 5 to /api/ref.php with back=yes|no and the referring URL.
     */
    private void setBackUrl(boolean bBack, String sUrl) {
        String strBack = bBack ? "yes" : "no";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("back", strBack);
        map.put("refurl", sUrl);
        String url = getAbsoluteUrl("/api/ref.php");
        core.sendRequest(5, url, map);
    }

    /**
     * Replaces every "ui2_", so "ui2_menu_gacha" gives "/native/menu_gacha". Tab paths do not
     * round-trip: "ui2_status" gives "/native/status" with no tab.
     */
    private String getNativeUrl(String sLayout) {
        return sLayout.replace("ui2_", "/native/");
    }

    /**
     * Maps a /native/ path to a layout name and sets tabView as a side effect. Matches are exact,
     * so a query string or trailing slash falls through to ui2_mypage.
     */
    private String getNativeLayout(String sUrl) {
        // Cleared first, so a path without a tab never keeps the previous page's tab.
        tabView = null;
        if (sUrl.equals("/native/status/equip")) {
            tabView = "equip";
            return "ui2_status";
        }

        if (sUrl.equals("/native/status/pr")) {
            tabView = "pr";
            return "ui2_status";
        }

        if (sUrl.equals("/native/status_toolbox/basic")) {
            tabView = "basic";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_toolbox/collect")) {
            tabView = "collect";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_toolbox/action")) {
            tabView = "action";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_toolbox/present")) {
            tabView = "present";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status/equip")) {
            tabView = "equip";
            return "ui2_friend_status";
        }

        if (sUrl.equals("/native/friend_status/pr")) {
            tabView = "pr";
            return "ui2_friend_status";
        }

        if (sUrl.equals("/native/friend_status_toolbox/basic")) {
            tabView = "basic";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_toolbox/collect")) {
            tabView = "collect";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_toolbox/action")) {
            tabView = "action";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_toolbox/present")) {
            tabView = "present";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/monster_status/equip")) {
            tabView = "equip";
            return "ui2_monster_status";
        }

        if (sUrl.equals("/native/gun_status/join")) {
            tabView = "join";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status/event")) {
            tabView = "event";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status/capture")) {
            tabView = "capture";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status/ranking")) {
            tabView = "ranking";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/mypage")) {
            return "ui2_mypage";
        }

        if (sUrl.equals("/native/status")) {
            return "ui2_status";
        }

        if (sUrl.equals("/native/status_toolbox")) {
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_zukan")) {
            return "ui2_status_zukan";
        }

        if (sUrl.equals("/native/status_rireki")) {
            return "ui2_status_rireki";
        }

        if (sUrl.equals("/native/status_comm")) {
            return "ui2_status_comm";
        }

        if (sUrl.equals("/native/status_image")) {
            return "ui2_status_image";
        }

        if (sUrl.equals("/native/friend_status")) {
            return "ui2_friend_status";
        }

        if (sUrl.equals("/native/friend_status_toolbox")) {
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_zukan")) {
            return "ui2_friend_status_zukan";
        }

        if (sUrl.equals("/native/friend_status_rireki")) {
            return "ui2_friend_status_rireki";
        }

        if (sUrl.equals("/native/friend_status_comm")) {
            return "ui2_friend_status_comm";
        }

        if (sUrl.equals("/native/friend_status_image")) {
            return "ui2_friend_status_image";
        }

        if (sUrl.equals("/native/monster_status")) {
            return "ui2_monster_status";
        }

        if (sUrl.equals("/native/monster_image")) {
            return "ui2_monster_image";
        }

        if (sUrl.equals("/native/gun_status")) {
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status_bbs")) {
            return "ui2_gun_status_bbs";
        }

        if (sUrl.equals("/native/gun_status_etc")) {
            return "ui2_gun_status_etc";
        }

        if (sUrl.equals("/native/gun_status_image")) {
            return "ui2_gun_status_image";
        }

        if (sUrl.equals("/native/menu_gold_get")) {
            return "ui2_menu_gold_get";
        }

        if (sUrl.equals("/native/menu_gacha")) {
            return "ui2_menu_gacha";
        }

        if (sUrl.equals("/native/menu_shop")) {
            return "ui2_menu_shop";
        }

        if (sUrl.equals("/native/menu_comm")) {
            return "ui2_menu_comm";
        }

        if (sUrl.equals("/native/menu_etc")) {
            return "ui2_menu_etc";
        }

        if (sUrl.equals("/native/menu_play")) {
            return "ui2_menu_play";
        }

        if (sUrl.equals("/native/menu_quest")) {
            return "ui2_menu_quest";
        }

        if (sUrl.equals("/native/menu_battle")) {
            return "ui2_menu_battle";
        }

        if (sUrl.equals("/native/menu_ranking")) {
            return "ui2_menu_ranking";
        }

        if (sUrl.equals("/native/menu_menu")) {
            return "ui2_menu_menu";
        }

        if (sUrl.equals("/native/menu_status")) {
            return "ui2_menu_status";
        }

        // Unknown paths open mypage, and tabView stays null.
        return "ui2_mypage";
    }

    // 0: offline, 1: mobile, 2: wifi or wimax
    private int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected()) {
                // A connected network of any other type, such as Ethernet, also ends at the final
                // return 0, the same as offline.
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return 1;
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    return 2;
                }
            } else {
                return 0;
            }
        }
        return 0;
    }

    private void updateTimeLabel() {
        long now = System.currentTimeMillis();
        now = now - timeDiff;
        // The colons are quoted literals, and HH is a 24-hour clock in the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH':'mm':'ss");
        setText("textViewTime", sdf.format(new Date(now)));
    }

    // Server time arrives in seconds; keep the offset to local time in milliseconds
    private void recvServerTime(String result) {
        if (result != null && !result.isEmpty()) {
            try {
                long t = Long.parseLong(result);
                // Whole seconds only, so milliseconds are lost. For example, local 1,000,010 s and
                // server 1,000,000 s give 10 s, stored as 10,000 ms. updateTimeLabel subtracts it
                // to show server time.
                timeDiff = (System.currentTimeMillis() / 1000) - t;
                timeDiff = timeDiff * 1000;
            } catch (Exception e) {
                // An unparsable value leaves the previous offset in place.
                e.printStackTrace();
            }
        }
    }

    private void cancelNotification(String url) {
        // Each matched page maps to notification id 1 to 11, and earlier checks win when a URL
        // contains several names. If nothing matches, nsType keeps its last value, which starts at
        // 0, and that id is cancelled.
        if (url == null) return;
        if (url.contains("info.php")) {
            nsType = 1;
        } else if (url.contains("btm.php")) {
            nsType = 2;
        } else if (url.contains("gacha_mail.php")) {
            nsType = 3;
        } else if (url.contains("battle_new2.php")) {
            nsType = 4;
        } else if (url.contains("boss_monster.php")) {
            nsType = 5;
        } else if (url.contains("battle_new3.php") || url.contains("battle_new4.php")) {
            nsType = 6;
        } else if (url.contains("status.php?mode=detail")) {
            nsType = 7;
        } else if (url.contains("mail_box2.php")) {
            nsType = 8;
        } else if (url.contains("gild2.php?mode=2")) {
            nsType = 9;
        } else if (url.contains("pbox.php")) {
            nsType = 10;
        } else if (url.contains("ouen.php")) {
            nsType = 11;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // "all" matches none of the names above, so nsType is unchanged. The loop cancels ids
            // 1 through 11, the full range set above.
            if (url.equals("all")) {
                for (int i = 1; i < 12; i++) {
                    notificationManager.cancel(i);
                }
            } else {
                notificationManager.cancel(nsType);
            }
        }
    }

    private void setAnimation1() {
        tapMenuAlpha = new AlphaAnimation(0.3f, 1.0f);
        tapMenuAlpha.setDuration(150);
        tapMenuAlpha2 = new AlphaAnimation(0.7f, 0.0f);
        tapMenuAlpha2.setDuration(150);
        // Keeps the view at alpha 0 after the 150 ms fade instead of snapping back.
        tapMenuAlpha2.setFillAfter(true);
        alphaIn = new AlphaAnimation(0.0f, 1.0f);
        alphaIn.setDuration(500);
        alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setDuration(500);
        // Fades to 0.2 and back again and again, 600 ms each way, until cleared.
        alphaBlink = new AlphaAnimation(1.0f, 0.2f);
        alphaBlink.setRepeatCount(Animation.INFINITE);
        alphaBlink.setRepeatMode(Animation.REVERSE);
        alphaBlink.setDuration(600);

        DecelerateInterpolator pattern = new DecelerateInterpolator(1);

        // Grows to 7 times its size around its centre while fading out. The set's 300 ms duration
        // and decelerate curve apply to both parts.
        ScaleAnimation scale = new ScaleAnimation(1.0f, 7.0f, 1.0f, 7.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);

        tapEffectSet = new AnimationSet(true);
        tapEffectSet.addAnimation(alpha);
        tapEffectSet.addAnimation(scale);
        tapEffectSet.setInterpolator(pattern);
        tapEffectSet.setFillAfter(true);
        tapEffectSet.setDuration(300);
    }

    private void setAnimation2() {
        // displayWidth must be set before this runs, or every slide has distance 0 and only the
        // fades show.
        final int sWidth = displayWidth;
        AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);

        // The title slides out to the left and in from the left. The menu below moves to the
        // right, so the two views travel in opposite directions.
        TranslateAnimation hideTitle = new TranslateAnimation(0, -sWidth, 0, 0);
        hideTitleSet = new AnimationSet(true);
        hideTitleSet.addAnimation(alphaOut);
        hideTitleSet.addAnimation(hideTitle);
        hideTitleSet.setDuration(240);

        TranslateAnimation showTitle = new TranslateAnimation(-sWidth, 0, 0, 0);
        showTitleSet = new AnimationSet(true);
        showTitleSet.addAnimation(alphaIn);
        showTitleSet.addAnimation(showTitle);
        showTitleSet.setDuration(240);

        TranslateAnimation hideMenuView = new TranslateAnimation(0, sWidth, 0, 0);

        hideMenuViewSet = new AnimationSet(true);
        hideMenuViewSet.addAnimation(alphaOut);
        hideMenuViewSet.addAnimation(hideMenuView);
        hideMenuViewSet.setDuration(240);

        TranslateAnimation showMenuView = new TranslateAnimation(sWidth, 0, 0, 0);
        showMenuViewSet = new AnimationSet(true);
        showMenuViewSet.addAnimation(alphaIn);
        showMenuViewSet.addAnimation(showMenuView);
        showMenuViewSet.setDuration(240);

        // The web view shrinks to 30% around its centre while fading. showWebViewSet reverses
        // this.
        ScaleAnimation flipAnima = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        hideWebViewSet = new AnimationSet(true);
        hideWebViewSet.addAnimation(alphaOut);
        hideWebViewSet.addAnimation(flipAnima);
        hideWebViewSet.setDuration(240);

        ScaleAnimation flipAnima2 = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        showWebViewSet = new AnimationSet(true);
        showWebViewSet.addAnimation(alphaIn);
        showWebViewSet.addAnimation(flipAnima2);
        showWebViewSet.setDuration(240);
    }

    private void setTouchEvent() {
        this.setOnTouchListener("textViewName");
        this.setOnTouchListener("textViewGunName");
        // The level label gets the touch handler only, not the long-click handler.
        this.setOnTouchListener("textViewLv");
        this.setOnTouchListener("textViewGold");
        this.setOnTouchListener("textViewKizuna");

        this.setOnLongClickListener("textViewName");
        this.setOnLongClickListener("textViewGunName");
        this.setOnLongClickListener("textViewGold");
        this.setOnLongClickListener("textViewKizuna");
    }

    /**
     * The argument is a view name for getView and hides the field of the same name. A missing view
     * is skipped without error.
     */
    private void setOnLongClickListener(String currentUrl) {
        View view = getView(currentUrl);
        if (view != null) {
            view.setOnLongClickListener(this);
        }
    }

    private void setOnTouchListener(String currentUrl) {
        View view = getView(currentUrl);
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    private void setNavView() {
        navView = new LinearLayout(this);
        // Starts hidden when the ticker check is off or register is set.
        if (!tickerCheck || register == true) {
            navView.setVisibility(View.GONE);
        }
        navImage = new ImageView(UI2MainActivity.this);
        navImage.setAdjustViewBounds(true);
        navImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        navImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loading view is shown before the selector opens.
                showLoading2();
                showNavSelect();
            }
        });

        // userData must already be loaded, because navCharId is read without a null check.
        navImage.setImageResource(getId("nav_char_mini" + userData.navCharId, "drawable"));
        FrameLayout rootView = (FrameLayout) getView("root");
        if (rootView != null) {
            rootView.addView(navView);
        }
    }

}
