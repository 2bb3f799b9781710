package jp.peldavio.nora;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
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
import jp.peldavio.online.ContentsViewer;
import org.json.JSONException;
import org.json.JSONObject;

public class UI2MainActivity
    extends
    BaseActivity
    implements
    View.OnTouchListener,
    View.OnLongClickListener,
    MutableLinkMovementMethod.OnUrlClickListener,
    SurfaceHolder.Callback,
    ExInterface,
    Core2.CoreInterface {
    private ContentsViewer viewer;
    private Core2 core; // 通信
    private int displayWidth; // 画面幅
    private int mainHeight; // メイン領域の高さ
    private boolean questTaped; // クエストメニューをタップ済み
    private MonsterData monsterData; // モンスターデータ
    private GunStatusData gunStatusData; // 銃ステータスデータ
    private FriendStatusData friendStatusData; // フレンドステータスデータ
    private Sound sound; // サウンド
    private boolean register = false; // 新規登録
    private int retry = 0; // リトライ
    private static AlphaAnimation alphaBlink; // 点滅アニメーション
    private String blinkViewId = ""; // 点滅ID
    private String menuLayoutNext = "ui2_mypage"; // 次に表示するレイアウト
    private String indexJsonUrl = null; // インデックス
    private String pageViewJsonUrl = null; // ページビュー
    private String fcid = ""; // フレンドCID
    private AnimationSet showTitleSet = null; // タイトル表示アニメーション
    private AnimationSet showWebViewSet = null; // Webビュー表示アニメーション
    private AlphaAnimation tapMenuAlpha = null; // メニュータップアニメーション
    private MutableLinkMovementMethod mutableLinkMovementMethod = null; // リンク
    private MypageData mypageData; // マイページデータ
    private UI2UiData uiData; // UIデータ
    private ToolboxData toolboxData; // ツールボックスデータ
    private UI2UserData userData; // ユーザデータ
    private StatusData statusData; // ステータスデータ
    private PageViewData pageViewData; // ページビューデータ

    private static class loadMypageJsonAsync
        extends
        AsyncTask<Object, Object, Integer> {

        private WeakReference<UI2MainActivity> reference;

        private loadMypageJsonAsync(UI2MainActivity activity) {
            super();
            reference = new WeakReference<UI2MainActivity>(activity);
        }

        @Override
        protected Integer doInBackground(Object... arg0) {
            UI2MainActivity activity = reference != null ? reference.get() : null;
            if (activity == null) {
                return 1;
            }
            return activity.loadMypageJsonBack();
        }

        @Override
        protected void onPostExecute(Integer result) {
            UI2MainActivity activity = reference != null ? reference.get() : null;
            if (activity == null) {
                return;
            }
            activity.loadMypageJsonPost(result);
        }
    }

    private void showDialogLvDown() {
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable"))
            .setTitle(getString("lv_down_title"))
            .setMessage(getString("lv_down_message"))
            .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickWeb(mypageData.lvDownUrl);
                }
            }).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialogTimeOut() {
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable"))
            .setTitle(getString("appName"))
            .setMessage(getString("session_connect_error"))
            .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSe11();
                    onClickBackTitle(null);
                }
            }).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialogRetry() {
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable"))
            .setTitle(getString("appName"))
            .setMessage(getString("http_request_error"))
            .setPositiveButton(getString("retry"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSe11();
                    switch (retry) {
                        case 0:
                            loadMypageJson();
                            break;
                        case 1:
                            loadUiJson();
                            break;
                        case 2:
                            loadIndexJson();
                            break;
                        case 3:
                            loadPageViewJson();
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // メニュータップ
    public void onClickMenu(View view) {
        loadUiJson();
        boolean animationEnabled = true;
        switch (view.getId()) {
            case R.id.imageViewMenuMypage:
                startSe("se97");
                fcid = "";
                menuLayoutNext = "ui2_mypage";
                showMypage();
                return;
            case R.id.linearLayoutMenuBattle:
                sound.seVolume = 0.4f;
                startSe("se64");
                menuLayoutNext = "ui2_menu_battle";
                sound.seVolume = 1.0f;
                animationEnabled = false;
                break;
            case R.id.linearLayoutMenuQuest:
                startSe("se107");
                menuLayoutNext = "ui2_menu_quest";
                if (!questTaped) {
                    saveConfig2(5);
                    stopAlpha2();
                }
                animationEnabled = false;
                break;
            case R.id.linearLayoutMenuPlay:
                sound.seVolume = 0.5f;
                startSe("se88");
                menuLayoutNext = "ui2_menu_play";
                sound.seVolume = 1.0f;
                animationEnabled = false;
                break;
            case R.id.linearLayoutMenuRanking:
            case R.id.textViewFooter7:
            case R.id.textViewMenuItemEtcRanking:
                startSe11();
                menuLayoutNext = "ui2_menu_ranking";
                break;
            case R.id.imageViewMenuShop:
                startSe11();
                menuLayoutNext = "ui2_menu_shop";
                break;
            case R.id.imageViewMenuGacha:
                startSe11();
                menuLayoutNext = "ui2_menu_gacha";
                break;
            case R.id.imageViewMenuGoldGet:
                startSe11();
                menuLayoutNext = "ui2_menu_gold_get";
                break;
            case R.id.imageViewStatus:
                startSe11();
                menuLayoutNext = "ui2_menu_status";
                animationEnabled = false;
                break;
            case R.id.imageViewMenuCommunity:
                startSe11();
                menuLayoutNext = "ui2_menu_comm";
                break;
            case R.id.imageViewMenuEtc:
                startSe11();
                menuLayoutNext = "ui2_menu_etc";
                break;
            case R.id.imageViewMenu:
            case R.id.textViewMenuItemEtcMenu:
                startSe11();
                menuLayoutNext = "ui2_menu_menu";
                break;
            default:
                break;
        }
        if (animationEnabled && tapMenuAlpha != null) {
            view.startAnimation(tapMenuAlpha);
        }
        showMenuView();
    }

    private void resetMenuImageFilter() {
        setColorFilter("imageViewMenuMypage", 0);
        setColorFilter("imageViewMenuGoldGet", 0);
        setColorFilter("imageViewMenuGacha", 0);
        setColorFilter("imageViewMenuShop", 0);
        setColorFilter("imageViewMenuCommunity", 0);
        setColorFilter("imageViewMenuEtc", 0);
    }

    private void setColorFilter(String id, int color) {
        ImageView imageView = (ImageView)getView(id);
        if (imageView != null) {
            imageView.setColorFilter(color);
        }
    }

    private void setMainView() {
        if (uiData == null) {
            return;
        }
        setText("textViewName", uiData.name);
        setText("textViewLv", "LV " + uiData.lv);
        setText("textViewGunName", uiData.gunName);
        setText("textViewGold", uiData.gold + "G");
        setText("textViewKizuna", getString("kizuna") + uiData.kizuna + "pt");
        setText("textViewHeaderMenu1Point", String.valueOf(uiData.onlineBattle1Point));
        setText("textViewHeaderMenu2Point", String.valueOf(uiData.onlineBattle2Point));
        setText("textViewHeaderMenu3Point", String.valueOf(uiData.onlineBattle3Point));
        setText("textViewHeaderMenu4Point", String.valueOf(uiData.onlineBattle4Point));
        setText("textViewHeaderMenu5Point", String.valueOf(uiData.onlineBattle5Point));
        setText("textViewHeaderMenu6Point", String.valueOf(uiData.onlineBattle6Point));
        setText("textViewHeaderMenu7Point", String.valueOf(uiData.onlineBattle7Point));
        setText("textViewHeaderMenu8Point", String.valueOf(uiData.onlineBattle8Point));
        if (!blinkViewId.isEmpty()) {
            alphaBlink.cancel();
        }
        blinkViewId = "";
        String file1 = "ui2_header_menu1";
        String file2 = "ui2_header_menu2";
        String file3 = "ui2_header_menu3";
        String file4 = "ui2_header_menu4";
        String file5 = "ui2_header_menu5";
        String file6 = "ui2_header_menu6";
        if (uiData.onlineBattle1Enable) {
            blinkViewId = "imageViewHeaderMenu1";
        }
        else if (uiData.onlineBoss1Enable) {
            file1 = "ui2_header_menu1_boss";
        }
        else {
            file1 = "ui2_header_menu1_boss_disable";
        }
        if (uiData.onlineBattle2Enable) {
            blinkViewId = "imageViewHeaderMenu2";
        }
        else if (uiData.onlineBoss2Enable) {
            file2 = "ui2_header_menu2_boss";
        }
        else {
            file2 = "ui2_header_menu2_boss_disable";
        }
        if (uiData.onlineBattle3Enable) {
            blinkViewId = "imageViewHeaderMenu3";
        }
        else if (uiData.onlineBoss3Enable) {
            file3 = "ui2_header_menu3_boss";
        }
        else {
            file3 = "ui2_header_menu3_boss_disable";
        }
        if (uiData.onlineBattle4Enable) {
            blinkViewId = "imageViewHeaderMenu4";
        }
        else if (uiData.onlineBoss4Enable) {
            file4 = "ui2_header_menu4_boss";
        }
        else {
            file4 = "ui2_header_menu4_boss_disable";
        }
        if (uiData.onlineBattle5Enable) {
            blinkViewId = "imageViewHeaderMenu5";
        }
        else if (uiData.onlineBoss5Enable) {
            file5 = "ui2_header_menu5_boss";
        }
        else {
            file5 = "ui2_header_menu5_boss_disable";
        }
        if (uiData.onlineBoss6Enable) {
            file6 = "ui2_header_menu6";
        }
        else {
            file6 = "ui2_header_menu6_disable";
        }
        if (!blinkViewId.isEmpty()) {
            startAnimation(blinkViewId, alphaBlink);
        }
        setImageResource("imageViewHeaderMenu1", file1);
        setImageResource("imageViewHeaderMenu2", file2);
        setImageResource("imageViewHeaderMenu3", file3);
        setImageResource("imageViewHeaderMenu4", file4);
        setImageResource("imageViewHeaderMenu5", file5);
        setImageResource("imageViewHeaderMenu6", file6);
        setTextColor("textViewKizuna", uiData.kizuna >= 100 ? 0xff00ddff : 0xffffffff);
    }

    private void setPageView() {
        setTitle(pageViewData.title);
        ImageView imageView = (ImageView)getView("imageViewPageViewTopImage");
        TextView textView = (TextView)getView("textViewPageViewContents");
        Bitmap b = Util.getImageBitmap("http://app-server.example" + pageViewData.topImage);
        int imageWidth = 0;
        int imageHeight = 0;
        if (b != null) {
            imageWidth = b.getWidth();
            imageHeight = b.getHeight();
        }
        // 画面幅に合わせて縦横比を保った高さ
        int height = (int)(imageHeight * ((float)displayWidth / (imageWidth * 1.0f)));
        int unit = Util.dipToPx(getApplicationContext(), 48);
        int height345 = Util.dipToPx(getApplicationContext(), 5);
        if (imageView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth, height);
            params.setMargins(0, unit, 0, 0);
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(b);
            imageView.setLayoutParams(params);
        }
        if (textView != null) {
            textView.setText(Html.fromHtml(pageViewData.contents));
            textView.setMovementMethod(mutableLinkMovementMethod);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth,
                                                                         mainHeight - height - unit - height345 * 2);
        params.setMargins(0, height345, 0, height345);
        setLayoutParams("scrollView", params);
    }

    // ログイン
    private void parseLoginJson(String response) {
        if (response == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(response);
            String stamp = root.getString("stamp");
            if (stamp != null && !stamp.isEmpty()) {
                showDialogLoginStamp(stamp);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadIndexJson() {
        retry = 2;
        if (userData == null) {
            userData = new UI2UserData();
        }
        core.sendRequest(1, indexJsonUrl);
    }

    private void parseIndexJson(String response) {
        if (userData == null || response == null) {
            return;
        }
        int index = userData.parseJson(response);
        if (index == 1) {
            showDialogRetry();
            return;
        }
        Util.log("customerId: " + userData.customerId);
        if (viewer != null) {
            viewer.customerId = userData.customerId;
            viewer.sessionId = userData.sessionId;
        }
        if (register) {
            checkEventAJ(101);
            core.sendMessageDelayed(3, 1000);
        }
        else {
            setupTJ(userData.customerId);
        }
        loadUiJson();
    }

    private void loadUiJson() {
        retry = 1;
        if (uiData == null) {
            uiData = new UI2UiData();
        }
        core.sendRequest(4, getAbsoluteUrl2("/api/ui.php"));
        core.sendRequest(2, "http://app-server.example/get_time.php");
    }

    private void parseUiJson(String response) {
        if (uiData == null || response == null) {
            return;
        }
        int index = uiData.parseJson(response);
        if (index == 1) {
            loadUiJson();
        }
        else if (index == 2) { // セッションエラー
            showDialogTimeOut();
        }
        else {
            setMainView();
        }
    }

    private void loadPageViewJson() {
        retry = 3;
        if (pageViewData == null) {
            pageViewData = new PageViewData();
        }
        core.sendRequest(7, pageViewJsonUrl);
    }

    private void parsePageView(String response) {
        if (pageViewData == null) {
            return;
        }
        int index = pageViewData.parseJson(response);
        if (index == 1) {
            showDialogRetry();
            return;
        }
        else if (index == 2) { // セッションエラー
            showDialogTimeOut();
            return;
        }
        changeMypageLayout(menuLayoutNext);
        startAnimation("linearLayoutMypage", showWebViewSet);
        startAnimation("relativeLayoutTitle", showTitleSet);
        hideLoading2();
        int type = showTicker();
        if (sound != null) {
            sound.startVoiceAsync("voice=" + type + "&dirIndex=1");
        }
    }

    private void loadMypageJson() {
        showLoading2();
        retry = 0;
        switch (menuLayoutNext) {
            case "ui2_mypage":
                mypageData = new MypageData();
                break;
            case "ui2_status":
            case "ui2_status_zukan":
            case "ui2_status_rireki":
            case "ui2_status_comm":
            case "ui2_status_image":
                statusData = new StatusData();
                break;
            case "ui2_status_toolbox":
            case "ui2_friend_status_toolbox":
                toolboxData = new ToolboxData();
                break;
            case "ui2_monster_status":
            case "ui2_monster_image":
                monsterData = new MonsterData();
                break;
            case "ui2_gun_status":
                gunStatusData = new GunStatusData();
                break;
            case "ui2_friend_status":
            case "ui2_friend_status_zukan":
            case "ui2_friend_status_rireki":
            case "ui2_friend_status_comm":
            case "ui2_friend_status_image":
                friendStatusData = new FriendStatusData();
                break;
            default:
                break;
        }
        try {
            loadMypageJsonAsync task = new loadMypageJsonAsync(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
}
