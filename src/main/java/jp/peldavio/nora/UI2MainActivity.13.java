package jp.peldavio.nora;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Util;
import jp.peldavio.data.FriendStatusData;
import jp.peldavio.data.GunStatusData;
import jp.peldavio.data.StatusData;
import jp.peldavio.data.UI2UiData;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener
        , MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static int alphaView;
    private Core2 core;
    private ImageView imageViewZukanTapArrow = null;
    private ImageView imageViewRirekiTapArrow = null;
    private TextView textViewTapPop = null;
    private LinearLayout scrollNavView = null;
    private LinearLayout linearLayoutTapEffect = null;
    private LinearLayout linearLayoutTapPop = null;
    private LinearLayout linearLayoutMypageWebview = null;
    private boolean rirekiTaped;
    private boolean zukanTaped;
    private FrameLayout.LayoutParams tapEffectParams = null;
    private LinearLayout.LayoutParams tapPopParams = null;
    private boolean configTapEffect;
    private Bitmap playerBitmap;
    private Bitmap monsterBitmap;
    private boolean backView = false;
    private boolean tapShowWeb = true;
    private boolean longTap = false;
    private boolean menuVisible = true;
    private boolean titleVisible = true;
    private int tapEffectSize = 0;
    private int tapEffectTop = 0;
    private int gunId = 0;
    /**
     * menuLayout is the layout currently inflated. menuLayoutNext is the target whose URL becomes
     * currentUrl.
     */
    private String menuLayout = "ui2_mypage";
    private String menuLayoutNext = "ui2_mypage";
    private String pageViewJsonUrl = null;
    private String currentUrl = null;
    private String tabView = null;
    private String menuTitle = "";
    private UI2UiData uiData;
    private StatusData statusData;
    private FriendStatusData friendStatusData;
    private GunStatusData gunStatusData;
    private AnimationSet showTitleSet = null;
    private AnimationSet hideTitleSet = null;
    private AnimationSet showMenuViewSet = null;
    private AnimationSet hideMenuViewSet = null;
    private AnimationSet hideWebViewSet = null;
    private AnimationSet tapEffectSet = null;

    /**
     * Replaces the mypage container with the layout named by id and fills it in. menuLayout is set
     * before inflating, so if inflation throws, message 304 resends that same id after 1000 ms and
     * the container stays empty until then.
     */
    private void changeMypageLayout(String id) {
        LinearLayout linearLayout = (LinearLayout) getView("linearLayoutMypage");
        if (linearLayout == null) return;

        menuLayout = id;
        linearLayout.removeAllViews();
        try {
            getLayoutInflater().inflate(getId(id, "layout"), linearLayout);
        } catch (RuntimeException e) { // layout load error
            core.sendMessageDelayed(304, menuLayout, 1000);
            return;
        }
        // Image, zukan and friend history screens skip startAlpha(1). All others run it after
        // filling in.
        boolean alpha = true;
        switch (id) {
            case "ui2_mypage":
                setMypage(); break;
            case "ui2_status":
                setStatus(); break;
            case "ui2_status_image":
                setStatusImageL("imageViewStatusPlayerL", playerBitmap);
                alpha = false;
                break;
            case "ui2_status_zukan":
                if (statusData != null) {
                    setText("textViewMenuItemZukan1", getString("menuItem11_1") + "（" + statusData.monsterZukanNum + "）");
                    setText("textViewMenuItemZukan2", getString("menuItem11_2") + "（" + statusData.bossZukanNum + "）");
                    setText("textViewMenuItemZukan3", getString("menuItem11_3") + "（" + statusData.kyoukanZukanNum + "）");
                    setText("textViewMenuItemZukan4", getString("menuItem11_4") + "（" + statusData.nakamaMonsterZukanNum + "）");
                    setText("textViewMenuItemZukan5", getString("menuItem11_5") + "（" + statusData.plantZukanNum + "）");
                }
                alpha = false; break;
            case "ui2_status_rireki":
                if (statusData != null) {
                    setText("textViewMenuItemJusyou", getString("menuItem12_1") + "（" + statusData.jyusyouHistNum + "）");
                    setText("textViewMenuItemShitei", getString("menuItem12_2") + "（" + statusData.shiteiHistNum + "）");
                    setText("textViewMenuItemKikaku", getString("menuItem12_3") + "（" + statusData.kikakuHistNum + "）");
                    setText("textViewMenuItemPresent", getString("menuItem12_5") + "（" + statusData.presentHistNum + "）");
                }
                break;
            case "ui2_status_toolbox":
                setToolbox(); break;
            case "ui2_friend_status":
                setFriendStatus();
                setFriendStatusButton(); break;
            case "ui2_friend_status_image":
                setStatusImageL("imageViewStatusFriendL", playerBitmap);
                alpha = false;
                break;
            case "ui2_friend_status_zukan":
                setText("textViewMenuItemZukan1", getString("menuItem11_1") + "（" + friendStatusData.monsterZukanNum + "）");
                setText("textViewMenuItemZukan2", getString("menuItem11_2") + "（" + friendStatusData.bossZukanNum + "）");
                setText("textViewMenuItemZukan3", getString("menuItem11_3") + "（" + friendStatusData.kyoukanZukanNum + "）");
                setText("textViewMenuItemZukan4", getString("menuItem11_4") + "（" + friendStatusData.nakamaMonsterZukanNum + "）");
                setText("textViewMenuItemZukan5", getString("menuItem11_5") + "（" + friendStatusData.plantZukanNum + "）");
                alpha = false; break;
            case "ui2_friend_status_rireki":
                setText("textViewMenuItemJusyou", getString("menuItem12_1") + "（" + friendStatusData.jyusyouHistNum + "）");
                setText("textViewMenuItemShitei", getString("menuItem12_2") + "（" + friendStatusData.shiteiHistNum + "）");
                setText("textViewMenuItemKikaku", getString("menuItem12_3") + "（" + friendStatusData.kikakuHistNum + "）");
                setText("textViewMenuItemPresent", getString("menuItem12_5") + "（" + friendStatusData.presentHistNum + "）");
                alpha = false; break;
            case "ui2_friend_status_toolbox":
                setToolbox(); break;
            case "ui2_friend_status_comm":
                setText("textViewMenuItemSyame", getString("menuItem13_11") + "(" + friendStatusData.syame + ")");
                setFriendStatusMenuCom(); break;
            case "ui2_monster_status":
                setMonster(); break;
            case "ui2_monster_image":
                setStatusImageL("imageViewMonsterMonsterL", monsterBitmap);
                alpha = false;
                break;
            case "ui2_page_view":
                setPageView(); break;
            case "ui2_gun_status":
                setGunStatus(); break;
            case "ui2_gun_status_bbs":
                setText("textViewMenuItemGunBbs1", getString("menuItem14_1") + "（" + gunStatusData.bbs1_num + "）");
                setText("textViewMenuItemGunBbs2", getString("menuItem14_2") + "（" + gunStatusData.bbs2_num + "）");
                setText("textViewMenuItemGunBbs3", getString("menuItem14_3") + "（" + gunStatusData.bbs3_num + "）");
                // BBS 1 needs the player's own gun and an enabled union. BBS 2 and 3 need only the
                // player's own gun. BBS 4 depends only on dengonEnable.
                if (gunId != uiData.gunId || gunStatusData.unionEnable == 0) {
                    setMenuItemDisable("textViewMenuItemGunBbs1");
                }
                if (gunId != uiData.gunId) {
                    setMenuItemDisable("textViewMenuItemGunBbs2");
                    setMenuItemDisable("textViewMenuItemGunBbs3");
                }
                if (gunStatusData.dengonEnable == 0) {
                    setMenuItemDisable("textViewMenuItemGunBbs4");
                }
                break;
            case "ui2_gun_status_etc":
                if (gunStatusData.commandEnable == 0) {
                    setMenuItemDisable("textViewMenuItemGunCommand");
                }
                // On another player's gun this item shows the menuItem15_5 text instead.
                if (gunId != uiData.gunId) {
                    setText("textViewMenuItemGunDattai", getString("menuItem15_5"));
                }
                break;
            case "ui2_gun_status_image":
                setStatusImageL("imageViewGunStatusL", playerBitmap); break;
        }
        if (alpha) {
            startAlpha(1);
        }
        // Back history is pushed only for a plain navigation. backView and tabView are one-shot
        // flags cleared here, so a back or tab change skips exactly one push. This must run before
        // currentUrl is reassigned below, because the push takes the previous page's URL.
        if (tabView == null) {
            if (!backView) {
                setBackUrl(false, currentUrl);
            } else {
                backView = false;
            }
        } else {
            tabView = null;
        }
        // The URL comes from menuLayoutNext, not from id, so callers must set menuLayoutNext
        // before asking for the switch.
        currentUrl = getNativeUrl(menuLayoutNext);
        setOnTouchListener("scrollView");
        hideTitleView();
    }

    /**
     * Greys the item out and stops it taking clicks. The text set just before stays visible.
     */
    private void setMenuItemDisable(String id) {
        setBackgroundResource(id, "ui2_menu_button_disable");
        setClickable(id, false);
    }

    /**
     * Starts hiding whichever panel is visible, then posts message 305 after 240 ms. If the web
     * view is already visible, it returns before posting anything.
     */
    private void showWebView() {
        setMainBgImage();
        if (getVisibility("scrollViewMenu") == View.VISIBLE) {
            startAnimation("relativeLayoutTitle", hideTitleSet);
            startAnimation("scrollViewMenu", hideMenuViewSet);
        } else if (getVisibility("webViewMain") == View.VISIBLE) {
            return;
        } else if (getVisibility("linearLayoutMypage") == View.VISIBLE) { // mypage
            if (linearLayoutMypageWebview != null) {
                linearLayoutMypageWebview.removeAllViews();
                linearLayoutMypageWebview = null;
            }
            // The hint arrows are hidden unless both the zukan and rireki entries have been
            // tapped.
            if (!zukanTaped || !rirekiTaped) {
                if (imageViewZukanTapArrow != null) {
                    imageViewZukanTapArrow.setVisibility(View.GONE);
                }
                if (imageViewRirekiTapArrow != null) {
                    imageViewRirekiTapArrow.setVisibility(View.GONE);
                }
            }
            startAnimation("linearLayoutMypage", hideWebViewSet);
        }
        core.sendMessageDelayed(305, 240);
    }

    /**
     * Hides both native panels before animating the web view in. The title bar animates only while
     * menuVisible is set.
     */
    private void showWebViewFinish() {
        startSe("se61");
        setVisibility("scrollViewMenu", View.GONE);
        setVisibility("linearLayoutMypage", View.GONE);
        if (menuVisible) {
            startAnimation("relativeLayoutTitle", showTitleSet);
        }
        startAnimation("webViewMain", showMenuViewSet);
    }

    /**
     * A null view is treated as a ticker tap. The header scrolls up and the ticker scrolls down.
     * The web view wins over the mypage scroll, which wins over the menu scroll.
     */
    public void onClickPageScroll(View v) {
        startSe11();
        int id;
        if (v == null) {
            id = getId("linearLayoutTicker", "id");
        } else {
            id = v.getId();
        }
        ScrollView scrollView = (ScrollView) getView("scrollView");
        ScrollView scrollViewMenu = (ScrollView) getView("scrollViewMenu");
        LinearLayout linearLayoutMypage = (LinearLayout) getView("linearLayoutMypage");
        WebView webView = (WebView) getView("webViewMain");

        if (id == R.id.imageViewHeader || id == R.id.imageViewTitleBg) {
            if (webView != null && webView.getVisibility() == View.VISIBLE) { // webView
                webView.pageUp(true);
            } else if (scrollView != null && linearLayoutMypage != null && linearLayoutMypage.getVisibility() == View.VISIBLE) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            } else if (scrollViewMenu != null && scrollViewMenu.getVisibility() == View.VISIBLE) {
                scrollViewMenu.fullScroll(ScrollView.FOCUS_UP);
            }
        } else if (id == R.id.linearLayoutTicker) {
            if (webView != null && webView.getVisibility() == View.VISIBLE) { // webView
                webView.pageDown(true);
            } else if (scrollView != null && linearLayoutMypage != null && linearLayoutMypage.getVisibility() == View.VISIBLE) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (scrollViewMenu != null && scrollViewMenu.getVisibility() == View.VISIBLE) {
                scrollViewMenu.fullScroll(ScrollView.FOCUS_DOWN);
            }
            // A ticker tap also ends the navigation hint if it is showing.
            if (scrollNavView != null && scrollNavView.getVisibility() == View.VISIBLE) {
                stopAlpha();
            }
        }
    }

    /**
     * The margins place the effect's top-left corner. Callers subtract half of tapEffectSize to
     * centre it.
     */
    private void showTapEffect(int x, int y) {
        if (!configTapEffect) return;
        if (tapEffectParams != null && linearLayoutTapEffect != null) {
            tapEffectParams.setMargins(x, y, 0, 0);
            linearLayoutTapEffect.setLayoutParams(tapEffectParams);
            linearLayoutTapEffect.setVisibility(View.VISIBLE);
            linearLayoutTapEffect.startAnimation(tapEffectSet);
        }
    }

    private void showTitleView(String title) {
        if (title == null) {
            hideTitleView();
            return;
        }

        // A null title, or one whose clipped result is empty, hides the title bar instead.
        String result = Util.getClipString(title, "\\[([^&]+)\\]");
        if (result.equals("")) {
            hideTitleView();
            return;
        }
        // The stored title and the text are updated even when titleVisible is off. Only the show
        // animation is skipped.
        menuTitle = result;
        setText("textViewTitle", result);

        if (!titleVisible) return;
        if (getVisibility("relativeLayoutTitle") == View.GONE) {
            startAnimation("relativeLayoutTitle", showTitleSet);
        }
    }

    private void hideTitleView() {
        if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
            startAnimation("relativeLayoutTitle", hideTitleSet);
            setVisibility("", View.GONE);
        }
    }

    /**
     * A URL without both json_dir and json_file is left alone. A match switches to the page view
     * instead of loading the URL.
     */
    private void checkPageView(String url) {
        // Example: "...?json_dir=news&json_file=list&page=2" gives "/api/news/list.php?page=2".
        // With no trailing parameters, the result ends in "?".
        Pattern p = Pattern.compile("json_dir=([^&]+)&json_file=([^&]+)&*(.*)");
        Matcher m = p.matcher(url);
        if (!m.find()) {
            return;
        }
        pageViewJsonUrl = getAbsoluteUrl("/api/" + m.group(1) + "/" + m.group(2) + ".php?" + m.group(3));
        toggleMemberMenu("");
        menuLayoutNext = "ui2_page_view";
        showView(1);
    }

    ////// Event listener
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are ignored until the popup views and uiData exist.
        if (view == null || textViewTapPop == null || linearLayoutTapPop == null || uiData == null) return false;
        view.performClick();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean pop = false;
            int tapPopY = Util.dipToPx(getApplicationContext(), 26);
            int tapPopMargin = Util.dipToPx(getApplicationContext(), 10);
            int viewLeft = view.getLeft();
            int popWidth = textViewTapPop.getWidth();
            // Reset on every DOWN. The UP actions below run only while tapShowWeb is still true.
            tapShowWeb = true; longTap = false;
            // These four views mark longTap and return false on DOWN, so the view's own handling,
            // such as a long click, still runs.
            switch (view.getId()) {
                case R.id.textViewName:
                case R.id.textViewGunName:
                case R.id.textViewGold:
                case R.id.textViewKizuna:
                    longTap = true;
                    return false;
            }
            int left = 0, top = 0;
            switch (view.getId()) {
                case R.id.textViewLv:
                    // An empty detail text still consumes the touch but shows no popup.
                    if (uiData.detailLv.equals("")) {
                        return true;
                    } else {
                        pop = true;
                        // The popup sits to the left of the level text. Example: left 300, popup
                        // width 120, margin 10 px gives a left margin of 170.
                        tapPopParams.setMargins(viewLeft - popWidth - tapPopMargin, tapPopY, 0, 0);
                        textViewTapPop.setText(uiData.detailLv);
                    } break;
            }
            if (pop) { // show
                textViewTapPop.setLayoutParams(tapPopParams);
                linearLayoutTapPop.setVisibility(View.VISIBLE);
                return true;
            }
            // Coordinates of other views are relative to the view, so the parent's offset is
            // added. Web view coordinates are used as they are.
            if (view.getId() != R.id.webViewMain) {
                View parent = (View) view.getParent();
                top = parent.getTop();
                left = parent.getLeft();
            }
            // Centres the effect on the finger. Example: tapEffectSize 60, y 100, tapEffectTop 20,
            // parent top 400 gives 100 - 30 + 20 + 400 = 490.
            top = (int) event.getY() - tapEffectSize / 2 + tapEffectTop + top;
            int x = (int) event.getX() - tapEffectSize / 2 + left;
            showTapEffect(x, top);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // all hide
            linearLayoutTapPop.setVisibility(View.GONE);
            longTap = false;
            switch (view.getId()) {
                case R.id.textViewKizuna:
                    if (tapShowWeb) {
                        onClickWeb("/member/kizuna.php");
                    }
                    return true;
                case R.id.textViewName:
                    if (tapShowWeb) {
                        if (scrollNavView.getVisibility() == View.VISIBLE) {
                            stopAlpha();
                        }
                        startSe("se77");
                        menuLayoutNext = "ui2_status";
                        showMypage();
                    }
                    return true;
                case R.id.textViewGunName:
                    if (tapShowWeb) {
                        if (uiData.gunId != 0) {
                            onClickWeb("/member/gun.php?bgm=01&mode=status&gun_id=" + uiData.gunId);
                        } else {
                            onClickWeb("/member/gun.php?bgm=01");
                        }
                    }
                    return true;
                case R.id.textViewGold:
                    if (tapShowWeb) {
                        startSe("se13");
                        onClickWeb("/member/point_hist.php");
                        // The gold tap also reloads the UI data after opening the history page.
                        loadUiJson();
                    }
                    return true;
            }
        } else if (alphaView != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            stopAlpha();
            scrollNavView.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches on the activity itself have no parent offset or tapEffectTop added. Returning
        // false leaves the event unconsumed.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int top = (int) motionEvent.getY() - tapEffectSize / 2;
            int x = (int) motionEvent.getX() - tapEffectSize / 2;
            showTapEffect(x, top);
        }
        return false;
    }


}
