package jp.peldavio.nora;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.GPS2;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.RandomMessage;
import jp.peldavio.common.Sound;
import jp.peldavio.common.Util;
import jp.peldavio.data.MypageData;
import jp.peldavio.data.UI2UserData;
import jp.peldavio.online.ContentsViewer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

    /** ナビゲーション表示 */
    private LinearLayout navView = null;
    /** 滑るようなテキスト表示用Viewのオブジェクト */
    private MarqueeView marqueeView = null;
    /** 端末のサイズ */
    private int displayWidth, displayHeight;
    /** コンテンツビューア */
    private ContentsViewer viewer;
    /** ユーザデータ */
    private UI2UserData userData;
    /** マイページの表示データ */
    private MypageData mypageData;
    /** サウンド */
    private Sound sound;
    /** Coreクラスのオブジェクト */
    private Core2 core;
    /** 戻るビューのオンオフフラグ */
    private boolean backView = false;
    /** ティッカー表示チェックフラグ */
    private boolean tickerCheck;
    /** ティッカー表示オンオフ（表示フラグ）フラグ */
    private boolean tickerVisible = true;
    /** メニュー表示オンオフフラグ */
    private boolean menuVisible = true;
    /** ヘッダー表示オンオフフラグ */
    private boolean headerVisible = true;
    /** タイトル表示オンオフフラグ */
    private boolean titleVisible = true;
    /** モンスターＩＤ */
    private int monsterId = 0;
    /** ガンID */
    private int gunId = 0;
    /** 遷移先メニュー */
    private String menuLayoutNext = "ui2_mypage";
    /** 遷移先背景 */
    private String bgImageNext = "";
    /** バックURL Webviewにロードされているコンテンツに戻る用 */
    private String backUrl = null;
    /** フレンドCID */
    private String fcid = "";
    /** config言語 */
    private int configLang;
    /** クリックアニメ */
    private AlphaAnimation tapMenuAlpha2 = null;

    /** ダイアログ */
    private Dialog dialog;

    /**
     * Webクライアント
     *
     */
    private class WebViewClientMin extends WebViewClient {

        /**
         * URL毎にロードを制御
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            onClickWeb(url);
            return true;
        }
    }

    /**
     * Webダイアログを表示
     *
     * @param url
     * @param type 0:大きい それ以外:小さい
     */
    private void showDialogWeb(String url, int type) {
        setDialog(getId("dialog_web", "layout"));

        float dialogParam = 0.85f;
        if (type != 0) {
            dialogParam = 0.55f;
        }

        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams((int) (displayWidth * 0.9), (int) (displayHeight * dialogParam));

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(getId("linearLayoutDialog", "id"));
        if (linearLayout != null) {
            linearLayout.setLayoutParams(dialogParams);
        }

        Button button = (Button) dialog.findViewById(getId("buttonDialog", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSe11();
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        // ダイアログ用のURL（URLエンコードされている）を取得
        String webDialogUrl = Util.getClipString(url, "web_dialog=([^&]+)");

        // URLデコード
        URLCodec codec = new URLCodec();
        try {
            webDialogUrl = codec.decode(webDialogUrl, "UTF-8");

        } catch (UnsupportedEncodingException | DecoderException e) {
            e.printStackTrace();
        }

        WebView webView = (WebView) dialog.findViewById(getId("webViewDialog", "id"));
        if (webView != null) {
            webView.setWebViewClient(new WebViewClientMin());
            webView.loadUrl(getAbsoluteUrl2(webDialogUrl));
        }

        dialog.show();
    }

    private void setDialog(int dialogLayoutId) {
        dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayoutId);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = null;
        if (window != null){
            attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attributes);
        }
    }

    /**
     * GPSパーミッションをチェック
     */
    private void requestLocationPermission() {

        // 位置情報取得権限を取得
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 許可済みであればGPSを開始
            startGps();

        } else {
            // 位置情報の取得を許可するかダイアログを表示
            int requestCode = 1;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    /**
     * 権限チェック
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // Permissionが取れたときに行う
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGps();
                } else {
                    // Permissionが取れなかった時
                    new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName"))
                            .setMessage(getString("permission_message_gps")).setPositiveButton(getString("close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
                }
                return;
            }
        }
    }

    private void startGps() {
        GPS2 gps = new GPS2(this);
        gps.startGps(userData.sessionId);
    }

    /**
     * 特殊なURLレスポンスの処理を行う
     *
     * @param url URL
     *
     * @return boolean falseならWebViewでそのままロードする
     */
    private boolean onUrlLoading(WebView view, String url) {

        titleVisible = false;

        WebView webViewMain = (WebView) getView("webViewMain");

        if (url.startsWith("mailto:")) {         // mailto
            try {
                MailTo mailTo = MailTo.parse(url);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                startActivity(intent);

            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        } else if (url.startsWith("tel:")) {     // 電話
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        } else if (url.contains("tapjoy_wall.php")) { // Tapjoy
            showTJ(1);

        } else if (url.contains("tapjoy_wall2.php")) { // Tapjoy
            showTJ(2);

        } else if (url.contains("game-host.example/")) {        // 各種処理

            // app=no の場合は外部で開く
            if (!url.contains("app=no")) {
                if (url.contains("boot.php")) {         // ブート

                    webViewMain.loadUrl(url);

                } else if (url.contains("field3/play.php")) { // フィールド
                    showField();

                } else if (url.contains("dan3/play.php")) {   // ダンジョン
                    showDungeon();

                } else if (url.contains("versus/play.php")) { // 対戦
                    showVersus();

                } else if (url.contains("battle/play.php")) { // バトル
                    showBattle(url);

                } else if (url.contains("train/play.php")) {  // トレーニングバトル
                    showTraining();

                } else if (url.contains("talk/play.php")) {   // トークモード
                    showTalk1();

                } else if (url.contains("talk2/play.php")) {   // トークモード
                    showTalk2();

                } else if (url.contains("tetris.php")) {     // テトリス
                    showTetris();

                } else if (url.contains("pay3.php")) {       // 課金
                    showInAppBilling("pay3.php");

                } else if (url.contains("pay5.php") && url.contains("app=native")) {        // 課金（ネイティブ）
                    showInAppBilling("pay5.php");

                } else if (url.contains("slot.php")) {       // スロット
                    showSlot();

                } else if (url.contains("poker.php")) {       // ポーカー
                    showPoker();

                } else if (url.contains("blackjack.php")) {       // ブラックジャック
                    showBlackjack();

                } else if (url.contains("uranai_native.php")) {       // 占い
                    showUranai();

                } else if (url.contains("friend_status.php")) {       // フレンドステータス
                    if (url.contains("mode=detail") || url.contains("mode=search")) {
                        if (view.equals(webViewMain)) {       // メインのWebView
                            return false;

                        } else {           // その他のWebView
                            onClickWeb(url);
                            return true;
                        }

                    } else {
                        fcid = Util.getClipString(url, "fcid=([^&]+)&?");
                        if (!fcid.equals("")) {
                            toggleMemberMenu("");
                            menuLayoutNext = "ui2_friend_status";
                            showView(2);
                        }
                    }

                } else if (url.contains("monster_status.php")) {          // モンスターステータス
                    fcid = Util.getClipString(url, "fcid=([^&]+)&?");

                    String id = Util.getClipString(url, "\\?id=([^&]+)&?");
                    monsterId = 0;
                    if (!id.isEmpty()) {
                        monsterId = Integer.parseInt(id);
                    }

                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_monster_status";
                    showMypage();

                } else if (url.contains("gun.php") && url.contains("native=on")) {          // ガンステータス
                    String id = Util.getClipString(url, "gun_id=([^&]+)&?");
                    gunId = 0;
                    if (!id.isEmpty()) {
                        gunId = Integer.parseInt(id);
                    }

                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_gun_status";
                    showMypage();

                } else if (url.contains("status.php")) {          // ステータス
                    if (url.contains("mode=detail") || url.contains("mode=search")) {
                        if (view.equals(webViewMain)) {       // メインのWebView
                            return false;

                        } else {           // その他のWebView
                            onClickWeb(url);
                            return true;
                        }

                    } else {
                        toggleMemberMenu("");
                        menuLayoutNext = "ui2_status";
                        showMypage();
                    }

                } else if (url.contains("tool_box.php")) {          // ツールボックス
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_status_toolbox";
                    showMypage();

                } else if (url.contains("new_index.php")) {          // マイページ
                    loadUiJson();
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_mypage";
                    showMypage();

                } else if (url.contains("menu_native.php")) {          // メニュー
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_menu_menu";
                    bgImageNext = "ui2_main_bg";
                    showMenuView();
                    setMainBgImage();

                } else if (url.contains("ranking_native.php")) {          // ランキング
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_menu_ranking";
                    bgImageNext = "ui2_main_bg";
                    showMenuView();
                    setMainBgImage();

                } else if (url.contains("prologue_native.php")) {         // プロローグ
                    showPrologue(1);

                } else if (url.contains("page_view.php")) {         // ページビューチェック
                    checkPageView(url);

                } else if (url.contains("/member/index.php")) {         // タイトルへ戻る
                    showDialogBackTitle();

                } else if (url.contains("/member/login.php")) {         // タイムアウト
                    showDialogTimeOut();

                } else if (url.contains("change_ui.php")) {         // UI切り替え
                    showChangeUiDialog();

                } else if (url.contains("change_lang_en") || url.contains("change_lang_ja")) {  // 言語切り替え

                } else if (url.contains("app_config.php")) {         // コンフィグ
                    showConfig();

                } else if (url.contains("delete_cache.php")) {        // キャッシュクリア
                    showDialogClearWebView();

                } else if (url.contains("matching_")) {        // マッチング
                    viewer.showDialogMatchingStart(url);

                } else if (url.contains("gps_start.php")) {       // GPS

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestLocationPermission();

                    } else {
                        startGps();         // 位置情報取得を開始
                    }

                    if (!view.equals(webViewMain)) {       // メイン以外のWebView
                        webViewMain.clearView();
                        showWebView();
                    }

                } else if (url.contains("video_native.php")) {   // ビデオ再生
                    showSceneVideo(url);

                } else if (url.contains("web_dialog=")) {       // Webダイアログ表示
                    showDialogWeb(url, 0);

                } else if (url.contains("deck_start.php")) {       // バトルデッキ

                    showBattleDeck();

                } else if (url.contains("book_start.php")) {       // 図鑑

                    showEnemyBook(url);

                } else if (url.contains("gun_vs_gun_waite_room.php")) {       // 待合室
                    showWaitingroom(url);

                } else if (url.contains("opt_menu=yes")) {       // オプションメニュー

                    openOptionsMenu();

                } else if (url.contains("share=yes")) {       // シェア

                    showShareView();

                } else {

                    showLoading1();
                    titleVisible = true;

                    if (view.equals(webViewMain)) {       // メインのWebView
                        checkUrlSound(url);
                        return false;

                    } else {           // その他のWebView
                        onClickWeb(url);
                        return true;
                    }
                }

            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

        } else {        // 外部URL
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // SEをならす
        if (!url.contains("/play.php")) {
            startSe11();
        }

        return true;
    }


    /**
     * 特殊なURLレスポンスの処理を行う
     *
     * @param url URL
     * @param method メソッド
     *
     * @return 常にnull
     */
    private WebResourceResponse onUrlLoading(String url, String method) {

        if (url.contains(".php")) {      // phpのみ

            if (core != null) {
                core.sendMessage(31);

                if (method.equals("POST")) {
                    core.sendMessage(10, url);
                }
            }
        }

        return null;
    }

    /**
     * 効果音を鳴らすURLかチェック
     *
     * @param url
     */
    private void checkUrlSound(String url) {

        if (sound != null) {
            if (!url.contains("/menu.php")) {
                sound.startSoundAsync(url);
            }
        }
    }

    /**
     * ＴＩＣＫＥＲ表示
     */
    private int showTicker() {

        Random random = new Random(System.currentTimeMillis());

        // ティッカーのメッセージ
        int tickerMessage = random.nextInt(235) + 1; // 0を含めない

        // マーキー表示
        if (marqueeView != null) {
            marqueeView.setText(RandomMessage.getRandomMessage(userData.navCharId, tickerMessage, configLang));
            marqueeView.startMarquee();
        }

        return tickerMessage;
    }

    /**
     * フッターメニュー表示・ヘッダー表示・ティッカー表示切り替えメソッド
     *
     * @param url
     */
    private void toggleMemberMenu(String url) {

        // フッターメニューを非表示にしたい場合 menu=no
        boolean menuFlg = !(url.contains("menu=no"));

        if (menuVisible != menuFlg) {
            memberMenu(menuFlg);
        }

        // ヘッダーメニューを非表示にしたい場合 header=no
        boolean headerFlg = !(url.contains("header=no"));

        if (headerVisible != headerFlg) {
            headerMenu(headerFlg);
        }
    }

    /**
     * ヘッダー表示
     *
     * @param flag true:表示 false:非表示
     */
    private void headerMenu(boolean flag) {

        if (flag) {
            setVisibility("imageViewHeader", View.VISIBLE);
            setVisibility("linearLayoutHeader1", View.VISIBLE);
            setVisibility("linearLayoutHeader", View.VISIBLE);

            headerVisible = true;

        } else {
            setVisibility("imageViewHeader", View.GONE);
            setVisibility("linearLayoutHeader1", View.GONE);
            setVisibility("linearLayoutHeader", View.GONE);

            headerVisible = false;
        }
    }

    /**
     * フッターメニュー表示
     *
     * @param flag true:表示 false:非表示
     */
    private void memberMenu(boolean flag) {

        if (flag) {
            setVisibility("linearLayoutHeader", View.VISIBLE);
            setVisibility("linearLayoutFooter", View.VISIBLE);
            setVisibility("relativeLayoutTitle", View.VISIBLE);

            menuVisible = true;

            if (tickerCheck) {

                if (navView != null) {
                    navView.setVisibility(View.VISIBLE);
                }
                setVisibility("linearLayoutTicker", View.VISIBLE);

                tickerVisible = true;
            }

        } else {
            setVisibility("linearLayoutHeader", View.GONE);
            setVisibility("linearLayoutFooter", View.GONE);
            setVisibility("relativeLayoutTitle", View.GONE);

            menuVisible = false;

            if (tickerCheck) {
                if (navView != null) {
                    navView.setVisibility(View.GONE);
                }
                setVisibility("linearLayoutTicker", View.GONE);
            }

            tickerVisible = false;
        }
    }

   /**
     * ダイアログの表示 引数1：タイトル 引数2 見出し
     *
     * @param title    タイトル
     * @param message メッセージ
     */
    @SuppressWarnings("deprecation")
    public void showAlert(String title, String message) {
        startSe("se1");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UI2MainActivity.this, getId("alert_style", "style"));
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString("close"), null);

        alertDialogBuilder.show();
    }


    /**
     * WebViewMainにURL設定
     *
     * @param url URL
     */
    private void loadUrl(String url) {

        WebView wv = (WebView) getView("webViewMain");
        if (wv != null) {
            wv.loadUrl(getAbsoluteUrl(url));
        }
    }

    /**
     * WebViewMainの表示をクリアしてから読み込む
     *
     * @param url URL
     */
    private void loadUrl2(String url) {

        WebView wv = (WebView) getView("webViewMain");
        if (wv != null) {
            wv.clearView();         // 表示クリア
            wv.loadUrl(url);
        }

        showWebView();
    }

    /**
     * 絶対Urlの取得
     *
     * @param relativeUrl 相対Url
     *
     * @return String 絶対Url ※セッションを付加
     */
    private String getAbsoluteUrl(String relativeUrl) {

        String baseUrl = "";
        String order = "";

        if (relativeUrl.contains("?")) {
            order = "&";

        } else {
            order = "?";
        }

        if (!relativeUrl.contains("http:")) {
            baseUrl = "http://game-host.example";
        }

        if (!relativeUrl.contains("PHPSESSID=")) {
            relativeUrl = baseUrl + relativeUrl + order + "PHPSESSID=" + userData.sessionId;

        } else {
            relativeUrl = baseUrl + relativeUrl;
        }

        return relativeUrl;
    }

    /**
     * 絶対Urlの取得
     *
     * @param relativeUrl 相対Url
     *
     * @return String 絶対Url ※会員IDとセッションを付加
     */
    private String getAbsoluteUrl2(String relativeUrl) {

        // urlより会員ID + セッションIDの付加

        String baseUrl = "";
        String order = "";

        if (relativeUrl.contains("?")) {
            order = "&";

        } else {
            order = "?";
        }

        if (!relativeUrl.contains("http:")) {
            baseUrl = "http://game-host.example";
        }

        relativeUrl = baseUrl + relativeUrl + order + "customerid=" + userData.customerId + "&PHPSESSID=" + userData.sessionId;

        return relativeUrl;
    }

    /**
     * 既存のURLに含まれているセッションIDを現在のセッションに置き換え、api=onを除く
     *
     * @param url URL
     *
     * @return String
     */
    private String replaceSessionId(String url) {
        StringBuffer str = new StringBuffer();

        String[] array = url.split("\\?");
        String[] array2 = array[1].split("&");

        str.append(array[0] + "?");

        for (int i = 0; i < array2.length; i++) {

            if (array2[i].contains("PHPSESSID")) {
                str.append("PHPSESSID=" + userData.sessionId);
            } else if (array2[i].contains("api=on")){
                continue;
            } else {
                str.append(array2[i]);
            }

            str.append("&");
        }

        //最後がアンドマークになっていたらとる
        if (str.toString().lastIndexOf("&") == str.length() - 1) {
            str.deleteCharAt(str.length() - 1);
        }

        return str.toString();
    }

    /**
     * ティッカーをURLからテキストをもってきて表示
     *
     * @param url URL
     */
    private void changeTicker(String url) {
        String ticker;
        Pattern pattern = Pattern.compile("ticker=([^&]+)&?");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            // URLエンコードされたテキストをデコード
            ticker = matcher.group(1);

            // URLデコード
            URLCodec urlCodec = new URLCodec();
            try {
                ticker = urlCodec.decode(ticker, "Shift_JIS");

            } catch (UnsupportedEncodingException | DecoderException e) {
                e.printStackTrace();
            }

        } else {
            return;
        }

        // マーキー表示
        if (marqueeView != null) {
            marqueeView.setText(ticker);
            marqueeView.startMarquee();
        }
    }

    /**
     * タイトル画面に戻る
     *
     * @param v
     */
    public void onClickBackTitle(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            startActivity(intent);
            finish();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * メイン１画面に戻る
     */
    public void startMain1Activity() {
        try {
            Intent intent = new Intent(getApplicationContext(), UI1MainActivity.class);
            startActivity(intent);
            finish();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * メニューボタンを押したときの処理をまとめたメソッド
     *
     * @param view
     */
    public void onClickHeaderMenu(View view) {

        // View背景色をセットしてアルファアニメーション
        if (view != null) {
            view.setBackgroundColor(Color.WHITE);
            view.startAnimation(tapMenuAlpha2);
        }

        WebView wv;

        switch (view.getId()) {
            case R.id.imageViewBack:        // バック
                onClickGoBack();
                break;

            case R.id.imageViewReload:      // リロード
                wv = (WebView) getView("webViewMain");
                if (wv != null) {
                    if (wv.getVisibility() == View.VISIBLE) {
                        wv.reload();
                    } else if (getVisibility("linearLayoutMypage") == View.VISIBLE) {
                        showMypage();
                    }
                }
                loadUiJson();
                break;

            case R.id.imageViewLogo:        // タイトルに戻る
                startSe11();
                showDialogBackTitle();
                break;

            default:
                break;
        }
    }

    /**
     * 戻る処理
     */
    private void onClickGoBack() {

        if (backUrl != null && !backUrl.equals("null") && !backUrl.equals("")) {  // 戻るURLがあればロード

            if (backUrl.contains("/native/")) {

                backView = true;
                menuLayoutNext = getNativeLayout(backUrl);

                if (backUrl.contains("/menu_")) {
                    showMenuView();

                } else {
                    showMypage();
                }

            } else {

                // ブートページ用
                if (backUrl.contains("&boot=on")) {
                    startSe11();
                }

                backView = true;
                onClickWeb(backUrl);
            }

            setBackUrl(true, "");             // URLのクリア

        } else {
            startSe11();
        }
    }

    /**
     * ダイアログの表示 キャッシュ削除の確認
     */
    @SuppressWarnings("deprecation")
    private void showDialogClearWebView() {

        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName")).setMessage(getString("cache_delete_alert"))
                    .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {           // キャッシュ削除
                            startSe11();
                            clearWebView();
                        }
                    }).setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int whichButton) {           // キャンセル
                    startSe11();
                }
            }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダイアログの表示 タイトル画面に戻るための処理
     */
    @SuppressWarnings("deprecation")
    private void showDialogBackTitle() {

        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName")).setMessage(getString("back_title_alert"))
                    .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {           // タイトルに戻る
                            startSe11();
                            onClickBackTitle(null);
                        }
                    }).setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int whichButton) {           // キャンセル
                    startSe11();
                }
            }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダイアログの表示 ログインスタンプ
     */
    @SuppressWarnings("deprecation")
    private void showDialogLoginStamp(String message) {

        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("login_stamp")).setMessage(message)
                    .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startSe11();
                        }
                    }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダイアログの表示 レベルアップ
     */
    @SuppressWarnings("deprecation")
    private void showDialogLvUp() {

        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("lv_up_title")).setMessage(getString("lv_up_message"))
                    .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {           // Lv UP画面に遷移
                            onClickWeb(mypageData.lvUpUrl);
                        }
                    }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
