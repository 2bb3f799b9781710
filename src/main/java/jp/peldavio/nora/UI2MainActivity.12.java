package jp.peldavio.nora;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Util;
import jp.peldavio.data.FriendStatusData;
import jp.peldavio.data.MonsterData;
import jp.peldavio.data.MypageData;
import jp.peldavio.data.StatusData;
import jp.peldavio.data.ToolboxData;
import jp.peldavio.data.UI2UserData;

public class UI2MainActivity extends BaseActivity implements
		View.OnTouchListener,
		View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener,
		SurfaceHolder.Callback,
		ExInterface,
		Core2.CoreInterface {

	private Core2 core;
	private UI2UserData userData;
	private SurfaceView surfaceView = null;
	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;
	private TextView textViewTapPop = null;
	private LinearLayout scrollNavView = null;
	private LinearLayout linearLayoutTapPop = null;
	private LinearLayout linearLayoutMypageWebview = null;
	private LinearLayout.LayoutParams tapPopParams = null;

	private int displayWidth;
	private int displayHeight;
	private boolean zukanTaped;
	private boolean rirekiTaped;
	private boolean quest1Taped;
	private boolean quest2Taped;
	private boolean quest3Taped;

	private MypageData mypageData;
	private StatusData statusData;
	private MonsterData monsterData;
	private ToolboxData toolboxData;
	private FriendStatusData friendStatusData;

	private boolean backView = false;
	private int backgroundType = 0;
	private int gunId = 0;
	private String menuLayout = "ui2_mypage";
	private String menuLayoutNext = "ui2_mypage";
	private String bgImage = "";
	private String bgImageNext = "";
	private String currentUrl = null;
	private String radarChartUrl = "";

	private String menuTitle = "";
	private String video2 = "";
	private String video2Next = "";

	private AnimationSet showTitleSet = null;
	private AnimationSet hideTitleSet = null;
	private AnimationSet showMenuViewSet = null;
	private AnimationSet hideMenuViewSet = null;
	private AnimationSet hideWebViewSet = null;

	private void setFriendStatusButton() {
		// Each "yes" flag greys out and disables its button; nothing here re-enables a button.
		if (friendStatusData != null) {
			if (friendStatusData.ouenDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton2", "ui2_f_status_button2_disable");
				setClickable("imageViewFriendStatusButton2", false);
			}
			if (friendStatusData.gildDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton3", "ui2_f_status_button3_disable");
				setClickable("imageViewFriendStatusButton3", false);
			}
			if (friendStatusData.dengonDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton4", "ui2_f_status_button4_disable");
				setClickable("imageViewFriendStatusButton4", false);
			}
			if (friendStatusData.minimailDesiable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton5", "ui2_f_status_button5_disable");
				setClickable("imageViewFriendStatusButton5", false);
			}
			if (friendStatusData.gunKanyuDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton1", "ui2_f_status_button1_disable");
				setClickable("imageViewFriendStatusButton1", false);
			}
			// Button 6 always gets an image, named by appending jyusyouImgNum.
			setImageResource("imageViewFriendStatusButton6", "ui2_f_status_button6_" + friendStatusData.jyusyouImgNum);
		}
	}

	private void setTapPop() {
		Util.log("UI2Main: setTapPop()");
		tapPopParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = Util.dipToPx(getApplicationContext(), 5);
		linearLayoutTapPop = new LinearLayout(this);
		// Created hidden and as large as the display, so the pop can be placed anywhere once
		// shown.
		linearLayoutTapPop.setVisibility(View.GONE);
		textViewTapPop = new TextView(this);
		textViewTapPop.setTextSize(12);
		textViewTapPop.setTextColor(Color.WHITE);
		textViewTapPop.setBackgroundResource(getId("ui2_border_main_label", "drawable"));
		textViewTapPop.setPadding(padding, padding, padding, padding);
		linearLayoutTapPop.addView(textViewTapPop, tapPopParams);
		addContentView(linearLayoutTapPop, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	private void setMypageWebView(String str) {
		int dipToPx = Util.dipToPx(getApplicationContext(), 300);
		// Centres the 300 dp box; e.g. 300 dp at density 3 is 900 px, so on 1080x1920 the padding
		// is 90 px left and 510 px top.
		int i = (displayHeight - dipToPx) / 2;
		int i2 = (displayWidth - dipToPx) / 2;
		linearLayoutMypageWebview = new LinearLayout(this);
		linearLayoutMypageWebview.setVisibility(View.GONE);
		linearLayoutMypageWebview.setPadding(i2, i, 0, 0);
		linearLayoutMypageWebview.setClickable(true);
		linearLayoutMypageWebview.setBackgroundColor(-1442840576);
		linearLayoutMypageWebview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startSe("se104");
				if (linearLayoutMypageWebview != null) {
					linearLayoutMypageWebview.setVisibility(View.GONE);
				}
			}
		});
		WebView webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		settings.setSupportZoom(true);
		settings.setDefaultTextEncodingName("utf-8");
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String str) {
				webView.loadUrl(str);
				return true;
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Action 1 is MotionEvent.ACTION_UP; returning false lets the WebView still handle
				// the touch.
				if (motionEvent.getAction() == 1) {
					startSe("se104");
					if (linearLayoutMypageWebview != null) {
						linearLayoutMypageWebview.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		webView.loadUrl(str);
		linearLayoutMypageWebview.addView(webView, new LinearLayout.LayoutParams(dipToPx, dipToPx));
		addContentView(linearLayoutMypageWebview, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	public void onClickRadarChart(View view) {
		startSe("se104");
		switch (view.getId()) {
			// Each case swaps its own tab to the selected image; the status-graph case keeps
			// whatever radarChartUrl already holds.
			case R.id.imageViewChangeGunStatusGraph:
				resetGunStatusTabImage();
				((ImageView) view).setImageResource(getId("ui2_gun_status_b_tab6_selected", "drawable"));
				radarChartUrl = getAbsoluteUrl("/api/gun_radar_chart.php?gun_id=" + gunId);
				break;
			case R.id.textViewChangeStatusGraph:
				resetStatusTabImage();
				((ImageView) view).setImageResource(getId("ui2_status_b_tab4_selected", "drawable"));
				break;
		}
		// The overlay is built only on the first tap, with the URL current at that moment; later
		// taps just toggle its visibility.
		if (linearLayoutMypageWebview == null) {
			setMypageWebView(radarChartUrl);
		}
		if (linearLayoutMypageWebview.getVisibility() == View.VISIBLE) {
			linearLayoutMypageWebview.setVisibility(View.GONE);
		} else {
			linearLayoutMypageWebview.setVisibility(View.VISIBLE);
		}
	}

	private void setMainBgVideo() {
		// Nothing is done when the same video is already the background, so repeated calls do not
		// restart playback.
		if (backgroundType == 2 && video2.equals(video2Next)) {
			return;
		}
		// Returning before backgroundType and video2 change leaves the request pending for a later
		// call.
		if (surfaceView == null) {
			return;
		}
		backgroundType = 2;
		video2 = video2Next;
		if (getVisibility("imageViewMainBackground") == View.VISIBLE) {
			setVisibility("imageViewMainBackground", View.GONE);
		} else if (surfaceView.getVisibility() == View.VISIBLE) {
			restartMediaPlayer();
			surfaceView.setVisibility(View.GONE);
		}
		surfaceView.setVisibility(View.VISIBLE);
	}

	private void setMainBgImage() {
		// Skipped when the same image is already the background.
		if (backgroundType == 0 && bgImage.equals(bgImageNext)) {
			return;
		}
		ImageView imageView = (ImageView) getView("imageViewMainBackground");
		// Returns before backgroundType and bgImage change, so a later call can still apply
		// bgImageNext.
		if (surfaceView == null || imageView == null) {
			return;
		}
		backgroundType = 0;
		bgImage = bgImageNext;
		if (surfaceView.getVisibility() == View.VISIBLE) {
			resetMediaPlayer();
			surfaceView.setVisibility(View.GONE);
		}
		imageView.setVisibility(View.VISIBLE);
		// An empty name clears the background instead of looking up a drawable.
		if (bgImageNext.isEmpty()) {
			imageView.setImageDrawable(null);
			return;
		}
		imageView.setAlpha(1.0f);
		// Only "ui2_main_bg" is stretched to fill; other backgrounds are cropped to keep their
		// aspect.
		imageView.setScaleType(bgImageNext.equals("ui2_main_bg") ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
		Util.setImageBitmap(getResources(), imageView, getId(bgImageNext, "drawable"));
	}

	private void showView(int i) {
		if (getVisibility("webViewMain") == View.VISIBLE) {
			startAnimation("webViewMain", hideMenuViewSet);
		}
		if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
			startAnimation("relativeLayoutTitle", hideTitleSet);
		}
		// Posted after the hide animations above have been started; the page data load then begins
		// immediately.
		core.sendMessageDelayed(302, 240);
		if (i == 1) {
			loadPageViewJson();
		} else if (i == 2) {
			loadMypageJson();
		}
	}

	private void showViewFinish() {
		setVisibility("relativeLayoutTitle", View.GONE);
		setVisibility("webViewMain", View.GONE);
		setWebViewBlank();
	}

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static int alphaView;

	private void startAlpha(int i) {
		alphaView = i;
		if (scrollNavView != null) {
			scrollNavView.setVisibility(View.VISIBLE);
		}
		// Both message kinds are removed before sending 0, so only one alpha cycle is ever queued.
		if (alphaHandler != null) {
			alphaHandler.removeMessages(0);
			alphaHandler.removeMessages(1);
			alphaHandler.sendEmptyMessage(0);
		}
	}

	private void stopAlpha() {
		alphaView = 0;
		if (scrollNavView != null) {
			scrollNavView.setVisibility(View.GONE);
		}
		if (alphaHandler != null) {
			alphaHandler.removeMessages(0);
			alphaHandler.removeMessages(1);
		}
	}

	private void startAlpha2() {
		if (alphaHandler2 != null) {
			alphaHandler2.removeMessages(0);
			alphaHandler2.removeMessages(1);
			alphaHandler2.sendEmptyMessage(0);
		}
	}

	private void stopAlpha2() {
		if (alphaHandler2 != null) {
			alphaHandler2.removeMessages(0);
			alphaHandler2.removeMessages(1);
		}
	}

	private void showMenuView() {
		if (getVisibility("scrollViewMenu") == View.VISIBLE) {
			if (menuLayoutNext.endsWith(menuLayout)) {
				return;
			}
			startAnimation("scrollViewMenu", hideMenuViewSet);
		} else if (getVisibility("webViewMain") == View.VISIBLE) {
			startAnimation("webViewMain", hideMenuViewSet);
		} else if (getVisibility("linearLayoutMypage") == View.VISIBLE) {
			// Quest, battle and play menus read mypageData while their layout is built, so the
			// cached mypage data is dropped only when leaving for any other menu.
			if (!menuLayoutNext.equals("ui2_menu_quest") && !menuLayoutNext.equals("ui2_menu_battle") && !menuLayoutNext.equals("ui2_menu_play")) {
				mypageData = null;
				statusData = null;
				monsterData = null;
				toolboxData = null;
				friendStatusData = null;
				// Removing the overlay here makes the next radar-chart tap rebuild it from
				// scratch.
				if (linearLayoutMypageWebview != null) {
					linearLayoutMypageWebview.removeAllViews();
					linearLayoutMypageWebview = null;
				}
				// The tap arrows are hidden unless both zukan and rireki have already been tapped.
				if (!zukanTaped || !rirekiTaped) {
					if (imageViewZukanTapArrow != null) {
						imageViewZukanTapArrow.setVisibility(View.GONE);
					}
					if (imageViewRirekiTapArrow != null) {
						imageViewRirekiTapArrow.setVisibility(View.GONE);
					}
				}
			}
			startAnimation("linearLayoutMypage", hideWebViewSet);
		}
		if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
			startAnimation("relativeLayoutTitle", hideTitleSet);
		}
		if (scrollNavView != null && scrollNavView.getVisibility() == View.VISIBLE) {
			stopAlpha();
		}
		// The 240 ms delay follows the hide animations started above.
		core.sendMessageDelayed(303, 240);
	}

	private void showMenuViewFinish() {
		setVisibility("webViewMain", View.GONE);
		setVisibility("linearLayoutMypage", View.GONE);
		setWebViewBlank();
		changeMenuLayout(menuLayoutNext);
		boolean z = true;
		// c stays 65535 unless menuLayoutNext is one of the three layouts checked below; only
		// "ui2_menu_menu", "ui2_menu_comm" and "ui2_menu_etc" keep z true and start the scroll
		// hint.
		char c = 65535;
		switch (menuLayoutNext.hashCode()) {
			case -1969060085:
				if (menuLayoutNext.equals("ui2_menu_comm")) {
					c = 1;
					break;
				}
				break;
			case -1968771746:
				if (menuLayoutNext.equals("ui2_menu_menu")) {
					c = 0;
					break;
				}
				break;
			case 767767989:
				if (menuLayoutNext.equals("ui2_menu_etc")) {
					c = 2;
					break;
				}
				break;
		}
		switch (c) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			default:
				z = false;
		}
		if (z) {
			startAlpha(1);
		}
		startSe("se61");
		setText("textViewTitle", menuTitle);
		startAnimation("relativeLayoutTitle", showTitleSet);
		startAnimation("scrollViewMenu", showMenuViewSet);
	}

	private void changeMenuLayout(String str) {
		try {
			// Set before anything else: the "ui2_menu_menu"/"ui2_menu_status" case below tells the
			// two apart by reading menuLayout, so it must already equal str.
			menuLayout = str;

			ScrollView scrollViewMenu = (ScrollView) getView("scrollViewMenu");
			if (scrollViewMenu != null) {
				scrollViewMenu.removeAllViews();
				// Inflating into the emptied menu view means every getView lookup in the switch
				// finds the new layout's items.
				getLayoutInflater().inflate(getId(str, "layout"), scrollViewMenu);
				scrollViewMenu.scrollTo(0, 0);
			}

			int app = getApp();
			boolean autoScroll = true;
			boolean filter = true;
			ImageView menuImageView = null;
			switch (str) {
				case "ui2_menu_gold_get":
					menuTitle                    = getString("menuTitle2");
					bgImageNext                  = "ui2_menu_bg2";
					menuImageView                = (ImageView)getView("imageViewMenuGoldGet");
					autoScroll                   = false;
					break;
				case "ui2_menu_gacha":
					menuTitle                    = getString("menuTitle3");
					bgImageNext                  = "ui2_menu_bg3";
					menuImageView                = (ImageView)getView("imageViewMenuGacha");
					autoScroll                   = false;
					break;
				case "ui2_menu_shop":
					menuTitle                    = getString("menuTitle4");
					bgImageNext                  = "ui2_menu_bg4";
					menuImageView                = (ImageView)getView("imageViewMenuShop");
					autoScroll                   = false;
					break;
				case "ui2_menu_comm":
					menuTitle                    = getString("menuTitle5");
					bgImageNext                  = "ui2_menu_bg5";
					menuImageView                = (ImageView)getView("imageViewMenuCommunity");
					break;
				case "ui2_menu_etc":
					menuTitle                    = getString("menuTitle6");
					bgImageNext                  = "ui2_menu_bg6";
					menuImageView                = (ImageView)getView("imageViewMenuEtc");
					if ((app == 2) || (app == 13)) {
						setVisibility("textViewMenuItemEtcChangeUi", View.GONE);
					}
					if (!userData.kankinEnable) {
						setVisibility("textViewMenuItemEtcKankin", View.GONE);
					}
					break;
				case "ui2_menu_ranking":
					menuTitle                    = getString("menuTitle10");
					bgImageNext                  = "ui2_main_bg";
					filter                       = false;
					autoScroll                   = false;
					break;
				case "ui2_menu_play":
					menuTitle                    = getString("menuTitle7");
					bgImageNext                  = "ui2_menu_bg7";
					filter                       = false;
					// Throws if mypageData has been cleared; the catch below then skips the
					// background, back-URL and currentUrl updates for this change.
					setText("textViewMenuItemUranai", mypageData.uranaiText);
					setText("textViewMenuItemQuiz", mypageData.quizText);
					if (mypageData.uranaiBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemUranai", "ui2_menu_button1_disable");
					}
					if (mypageData.quizBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemQuiz", "ui2_menu_button1_disable");
					}
					if (!userData.playEnable) {
						setVisibility("textViewMenuItemBlackjack", View.GONE);
						setVisibility("textViewMenuItemPoker", View.GONE);
						setVisibility("textViewMenuItemSlot", View.GONE);
						setVisibility("textViewMenuItemDoraris", View.GONE);
						setVisibility("textViewMenuItemPlaySpace1", View.VISIBLE);
						setVisibility("textViewMenuItemPlaySpace2", View.VISIBLE);
						autoScroll = false;
					}
					break;
				case "ui2_menu_quest":
					menuTitle                    = getString("menuTitle8");
					bgImageNext                  = "ui2_menu_bg8";
					filter                       = false;
					autoScroll                   = false;
					setText("textViewMenuItemDungeon", mypageData.danText);
					setText("textViewMenuItemField", mypageData.fieldText);
					if (mypageData.danBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemDungeon", "ui2_menu_button2_disable");
					}
					if (mypageData.fieldBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemField", "ui2_menu_button2_disable");
					}
					// The second alpha cycle runs only while at least one quest arrow is still
					// untapped.
					boolean alpha2 = false;
					if (!quest1Taped) {
						setTapArrow("imageViewMypageQuest1TapArrow", 0);
						alpha2 = true;
					}
					if (!quest2Taped) {
						setTapArrow("imageViewMypageQuest2TapArrow", 0);
						alpha2 = true;
					}
					if (!quest3Taped) {
						setTapArrow("imageViewMypageQuest3TapArrow", 0);
						alpha2 = true;
					}
					if (alpha2) {
						startAlpha2();
					}
					break;
				case "ui2_menu_battle":
					menuTitle                    = getString("menuTitle9");
					bgImageNext                  = "ui2_menu_bg9";
					filter                       = false;
					autoScroll                   = false;
					setText("textViewMenuItemMonsterBattle", mypageData.mbText);
					setText("textViewMenuItemTraining", mypageData.trText);
					if (mypageData.mbBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemMonsterBattle", "ui2_menu_button3_disable");
					}
					if (mypageData.trBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemTraining", "ui2_menu_button3_disable");
					}
					break;
				case "ui2_menu_menu":
				case "ui2_menu_status":
					String path;
					if (menuLayout.equals("ui2_menu_menu")) {
						path         = "/member/menu.php";
						menuTitle = getString("menuTitle11");
					} else {
						path         = "/member/st.php";
						menuTitle = getString("menuTitle12");
					}
					bgImageNext = "ui2_main_bg";
					filter      = false;
					WebView webView = (WebView) getView("webViewMenu");
					if (webView != null) {
						webView.setWebViewClient(new WebViewClientWapper());
						webView.loadUrl(getAbsoluteUrl(path));
					}
					break;
				default:
					break;
			}

			// The previous tint is cleared first so only the selected menu image stays tinted.
			if (filter) {
				resetMenuImageFilter();
				if (menuImageView != null) {
					menuImageView.setColorFilter(0x66000066);
				}
			}
			setMainBgImage();

			if (autoScroll) {
				startAlpha(1);
			}

			// A set backView makes exactly one change skip pushing onto the back stack, then
			// clears itself.
			if (backView) {
				backView = false;
			} else {
				setBackUrl(false, currentUrl);
			}

			// Updated after setBackUrl so the back stack receives the page being left, not the new
			// one.
			currentUrl = getNativeUrl(menuLayoutNext);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
