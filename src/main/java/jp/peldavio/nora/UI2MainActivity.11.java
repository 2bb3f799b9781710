package jp.peldavio.nora;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Calendar;
import java.util.TimeZone;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.data.FriendStatusData;
import jp.peldavio.data.MypageData;
import jp.peldavio.data.UI2UiData;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener,
	MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {
	
	private Bitmap playerBitmap;
    private int displayWidth;
    private boolean statusTaped;
	private boolean headerTaped;
	private boolean playlistTaped;
	private boolean questTaped;
	private boolean zukanTaped;
	private boolean rirekiTaped;
	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;
	private boolean setOverlayView1 = false;

	private MypageData mypageData;
    private FriendStatusData friendStatusData;
	private UI2UiData uiData;

    private MutableLinkMovementMethod mutableLinkMovementMethod = null;
	
	/**
	 * The web view is blanked as well as hidden, so its last page is not shown again when it next
	 * becomes visible.
	 */
	private void showMypageFinish(){
		setVisibility("relativeLayoutTitle", View.GONE);
		setVisibility("scrollViewMenu", View.GONE);
		setVisibility("webViewMain", View.GONE);
		setWebViewBlank();
	}
	
	/**
	 * Binds listeners and sizes every mypage view from displayWidth. This must run after
	 * displayWidth is set, or every size comes out as 0.
	 */
	private void setMypage() {
		setOnTouchListener("scrollView");
		setOnLongClickListener("imageViewBanner1");
		setOnLongClickListener("imageViewBanner2");
		setOnLongClickListener("imageViewBanner3");
		setOnLongClickListener("imageViewBanner4");
		setOnLongClickListener("linearLayoutMenuPlayList");
		setOnLongClickListener("linearLayoutMenuMonsterSetting");
		setOnLongClickListener("linearLayoutMenuUeki");
		setOnLongClickListener("linearLayoutMenuTouroku");
		setOnLongClickListener("linearLayoutMenuBuy");
		setOnLongClickListener("linearLayoutMenuToolbox");
		setOnLongClickListener("linearLayoutMenuPlay");
		setOnLongClickListener("linearLayoutMenuQuest");
		setOnLongClickListener("linearLayoutMenuBattle");
		setOnLongClickListener("linearLayoutMenuRanking");
		setOnLongClickListener("linearLayoutMenuAction");
		
		//プレイヤー設定
		ImageView playerImage = (ImageView) getView("imageViewMypagePlayer");
		// For displayWidth 720 this is 288. The same size is reused for the status-tap hint so
		// that it matches the player image.
		int size = (int)((double)displayWidth * 0.4);
        if(playerBitmap != null && playerImage != null) {
            resizeStatusView(playerImage, size, 1);
            playerImage.setImageBitmap(null);
            playerImage.setImageBitmap(playerBitmap);
        }

        // The tap hints appear only until their flag is set, so once a flag is set its hint is not
        // shown again on later calls.
        if(statusTaped == false) {
			//サイズ設定
			resizeStatusView(getView("textViewMypageStatusTap"), size, 1);

			//表示
			setVisibility("textViewMypageStatusTap", View.VISIBLE);
		}
		
		if(headerTaped == false){
			setOverlayView1();
		}
		
		if(playlistTaped == false){
			setVisibility("textViewMypagePlayListTap", View.VISIBLE);
		}
		
		if(questTaped == false){
			//サイズ設定
			setTapArrow("imageViewMypageQuestTapArrow", (int)((float)displayWidth * 0.2f));

			//アニメーション
			startAlpha2();
		}
		
		// If either hint is still pending, both arrows are hidden. The fields start as null, which
		// is why each one is checked.
		if(zukanTaped == false || rirekiTaped == false){
			if(imageViewZukanTapArrow != null) imageViewZukanTapArrow.setVisibility(View.GONE);
			if(imageViewRirekiTapArrow != null) imageViewRirekiTapArrow.setVisibility(View.GONE);
		}

		//テキスト設定
		TextView textViewTweet = (TextView) getView("textViewMypageTweet");
		TextView textViewMessage = (TextView) getView("textViewMypageMessage");
		TextView textViewAdvice = (TextView) getView("textViewMypageAdvice");
		TextView textViewGoldRireki = (TextView) getView("textViewMypageGoldRireki");
		TextView textViewSenkyou = (TextView) getView("textViewMypageSenkyou");

		if(mypageData != null){
            // Every text field of mypageData must be non-null, because equals and Html.fromHtml
            // are called on them directly. A non-empty helpUrl replaces the tweet block with the
            // help icon.
            if(mypageData.helpUrl.equals("") == false){
                //ツイートの表示を消す
                setVisibility("relativeLayoutMypageTweet", View.GONE);

                //ヘルプアイコンを表示
                setVisibility("imageViewMypageHelp", View.VISIBLE);
            }
            
            textViewTweet.setText(Html.fromHtml(mypageData.tweet));
            textViewMessage.setText(Html.fromHtml(mypageData.message));
            textViewAdvice.setText(Html.fromHtml(mypageData.advice));
            textViewGoldRireki.setText(Html.fromHtml(mypageData.goldRireki));
            textViewSenkyou.setText(Html.fromHtml(mypageData.senkyou));
		}

		//リンクタップの処理
		textViewTweet.setMovementMethod(mutableLinkMovementMethod);
		textViewMessage.setMovementMethod(mutableLinkMovementMethod);
		textViewAdvice.setMovementMethod(mutableLinkMovementMethod);
		textViewGoldRireki.setMovementMethod(mutableLinkMovementMethod);
		textViewSenkyou.setMovementMethod(mutableLinkMovementMethod);

        //テキストの位置調整
        int padding = (int)((double)displayWidth * 0.04);
        int margin = (int)((double)displayWidth * 0.06);
        // The tweet text gets asymmetric padding, 0.11 on the left and 0.19 on the right (79 and
        // 136 at 720).
        textViewTweet.setPadding((int)((double)displayWidth * 0.11), 0, (int)((double)displayWidth * 0.19), 0);
        textViewMessage.setPadding(padding, 0, padding, 0);
        textViewAdvice.setPadding((int)((double)displayWidth * 0.08), 0, (int)((double)displayWidth * 0.08), 0);
        textViewGoldRireki.setPadding((int)((double)displayWidth * 0.08), 0, (int)((double)displayWidth * 0.08), 0);
        textViewSenkyou.setPadding((int)((double)displayWidth * 0.08), 0, (int)((double)displayWidth * 0.08), 0);
        resizeMypageView4(textViewMessage, margin);
        // margin is reused: message gets 0.06 of the width (43 at 720) and the other three get
        // 0.12 (86).
        margin = (int)((double)displayWidth * 0.12);
        resizeMypageView4(textViewAdvice, margin);
        resizeMypageView4(textViewGoldRireki, margin);
        resizeMypageView4(textViewSenkyou, margin);

        //登録の新着アイコン
        size = (int)((double)displayWidth / 72 * 20);
        int height = (int)((double)displayWidth / 5.0);
        int width = (int)((double)height / 98 * 40);
        int top = (int)((double)size / 348 * 172) - width;
        int left = size - height;
        // FrameLayout.LayoutParams takes (width, height), so the view is laid out 144 wide and 58
        // tall for a 720 width, whatever the local names suggest.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(height, width);
        param.setMargins((int)((double)left * 0.5), (int)((double)top * 0.5), 0, 0);
        setLayoutParams("imageViewMainTourokuNew", param);
        // INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when
        // the new icon appears.
        if(uiData != null && uiData.afNew != 0 ) {
            setVisibility("imageViewMainTourokuNew", View.VISIBLE);
        } else {
            setVisibility("imageViewMainTourokuNew", View.INVISIBLE);
        }

        ImageView imageViewNewInfo = (ImageView)getView("imageViewMypageNewInfo");
        ImageView imageViewNewDengon = (ImageView)getView("imageViewMypageNewDengon");
        ImageView imageViewNewMail = (ImageView)getView("imageViewMypageNewMail");
        ImageView imageViewNewGacha = (ImageView)getView("imageViewMypageNewGacha");
        ImageView imageViewNewBattle = (ImageView)getView("imageViewMypageNewBattle");
        ImageView imageViewNewGuild = (ImageView)getView("imageViewMypageNewGuild");
        ImageView imageViewNewPresent = (ImageView)getView("imageViewMypageNewPresent");
        ImageView imageViewNewOuen = (ImageView)getView("imageViewMypageNewOuen");
        if(mypageData != null) {
            // A missing entry arrives as the literal text "null", not a Java null, and dims its
            // icon to 0.2. Alpha is only ever lowered here, so an icon dimmed on an earlier call
            // stays dimmed.
            if(mypageData.newInfo.equals("null")) imageViewNewInfo.setAlpha(0.2f);
            if(mypageData.newDengon.equals("null")) imageViewNewDengon.setAlpha(0.2f);
            if(mypageData.newMail.equals("null")) imageViewNewMail.setAlpha(0.2f);
            if(mypageData.newGacha.equals("null")) imageViewNewGacha.setAlpha(0.2f);
            if(mypageData.newBattle.equals("null")) imageViewNewBattle.setAlpha(0.2f);
            if(mypageData.newGuild.equals("null")) imageViewNewGuild.setAlpha(0.2f);
            if(mypageData.newPresent.equals("null")) imageViewNewPresent.setAlpha(0.2f);
            if(mypageData.newOuen.equals("null")) imageViewNewOuen.setAlpha(0.2f);
        }

        int newIconWidth = (int)((double)displayWidth * 0.08);
        // The ratio is 4.6 : 1. At 720 this gives a width of 57 and a height of 12.
        int newIconHeight = (int)((double)newIconWidth / 4.6);
        resizeMypageView2(imageViewNewInfo, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewDengon, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewMail, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewGacha, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewBattle, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewGuild, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewPresent, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewOuen, newIconWidth, newIconWidth, newIconHeight, 0.0f);

        // The second offset is negative, pulling the background up by about 0.114 of the width
        // (-82 at 720).
        resizeMypageView5(getView("imageViewMypageNewBg"), (int)((double)displayWidth * 0.01), (int)((double)displayWidth * 0.114 * -1));

        resizeMypageView1(getView("linearLayoutMenuRanking"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), 0, 0);
        resizeMypageView1(getView("linearLayoutMenuAction"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        resizeMypageView1(getView("linearLayoutMenuPlay"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        resizeMypageView1(getView("linearLayoutMenuQuest"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.CENTER_IN_PARENT, 0);
        resizeMypageView1(getView("linearLayoutMenuBattle"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);

        // The height is one fifth of the integer width. At 720 that is 252 wide and 50 tall.
        resizeMypageView1(getView("imageViewMypageViewHeader4"), (int)((double)displayWidth * 0.35), (int)((int)((double)displayWidth * 0.35) / 45.0 * 9), RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        int buttonWidth = (int)((double)displayWidth * 0.15);

        // The button ratio is 18 : 7. At 720 this gives 108 by 42.
        int buttonHeight = (int)((double)buttonWidth / 18 * 7);
        resizeMypageView3(getView("imageViewMypageTweetButton1"), buttonWidth, buttonHeight, 0, (int)((double)displayWidth * 0.06));
        resizeMypageView3(getView("imageViewMypageGoldRirekiButton1"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23),(int)((double)displayWidth * 0.23));
        resizeMypageView3(getView("imageViewMypageGoldRirekiButton2"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23),(int)((double)displayWidth * 0.06));
        resizeMypageView3(getView("imageViewMypageSenkyouButton"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23),(int)((double)displayWidth * 0.06));

        // A more-button marked "disable" is removed from layout. Any other value sizes the button
        // but leaves its visibility to the toggle handlers.
        if(mypageData != null) {
            if (mypageData.messageMore.equals("disable")) {
                setVisibility("imageViewMypageMessageButton", View.GONE);
            } else {
                resizeMypageView3(getView("imageViewMypageMessageButton"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.19), (int)((double)displayWidth * 0.06));
            }
            if (mypageData.adviceMore.equals("disable")) {
                setVisibility("imageViewMypageAdviceButton", View.GONE);
            } else {
                resizeMypageView3(getView("imageViewMypageAdviceButton"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23), (int)((double)displayWidth * 0.06));
            }
        }

		// The banners follow the hour in Asia/Tokyo, not the device time zone, so every device
		// shows the same banner at the same moment.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// For CRB, the hours 6, 10, 16 and 20 fall between the ranges and show the plain banner.
		// The hours 21 to 23 wrap round to next1, like the early hours.
		if(hour >= 0 && hour <= 5) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next1");
		} else if(hour >= 7 && hour <= 9) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next2");
		} else if(hour >= 11 && hour <= 15) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next3");
		} else if(hour >= 17 && hour <= 19) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next4");
		} else if(hour >= 21) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next1");
		} else {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb");
		}
		// The PZB ranges are the CRB ranges shifted one hour later, so the plain hours here are 7,
		// 11, 17 and 21.
		if(hour >= 0 && hour <= 6) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next1");
		} else if(hour >= 8 && hour <= 10) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next2");
		} else if(hour >= 12 && hour <= 16) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next3");
		} else if(hour >= 18 && hour <= 20) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next4");
		} else if(hour >= 22) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next1");
		} else {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb");
		}
		// The RTB ranges are shifted two hours, so the plain hours are 8, 12, 18 and 22.
		if(hour >= 0 && hour <= 7) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next1");
		} else if(hour >= 9 && hour <= 11) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next2");
		} else if(hour >= 13 && hour <= 17) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next3");
		} else if(hour >= 19 && hour <= 21) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next4");
		} else if(hour >= 23) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next1");
		} else {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb");
		}
		// ACB has no late wrap to next1, so hour 23 shows the plain banner along with 9, 13 and
		// 19.
		if(hour >= 0 && hour <= 8) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next1");
		} else if(hour >= 10 && hour <= 12) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next2");
		} else if(hour >= 14 && hour <= 18) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next3");
		} else if(hour >= 20 && hour <= 22) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next4");
		} else {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb");
		}

		// TCB uses only two ranges. The hours 0, 1, 14 and 15 show the plain banner.
		if(hour >= 2 && hour <= 13) {
			setImageResource("imageViewMypageBannerTCB", "ui2_banner_tcb_next2");
		} else if(hour >= 16 && hour <= 23) {
			setImageResource("imageViewMypageBannerTCB", "ui2_banner_tcb_next1");
		} else {
			setImageResource("imageViewMypageBannerTCB", "ui2_banner_tcb");
		}

        // This reads uiData directly, unlike the afNew check above, which tests it for null first.
        String imageNameRtb = uiData.onlineBoss1Enable ? "ui2_banner_rtb_boss" : "ui2_banner_rtb_boss_disable";
        String imageNamePzb = uiData.onlineBoss2Enable ? "ui2_banner_pzb_boss" : "ui2_banner_pzb_boss_disable";
        String imageNameTcb = uiData.onlineBoss3Enable ? "ui2_banner_tcb_boss" : "ui2_banner_tcb_boss_disable";
        String imageNameCrb = uiData.onlineBoss4Enable ? "ui2_banner_crb_boss" : "ui2_banner_crb_boss_disable";
        String imageNameAcb = uiData.onlineBoss5Enable ? "ui2_banner_acb_boss" : "ui2_banner_acb_boss_disable";
        String imageNameGun = uiData.onlineBoss6Enable ? "ui2_banner_gun" : "ui2_banner_gun_disable";
        setImageResource("imageViewMypageBannerRTBBoss", imageNameRtb);
        setImageResource("imageViewMypageBannerPZBBoss", imageNamePzb);
        setImageResource("imageViewMypageBannerTCBBoss", imageNameTcb);
        setImageResource("imageViewMypageBannerCRBBoss", imageNameCrb);
        setImageResource("imageViewMypageBannerACBBoss", imageNameAcb);
        setImageResource("imageViewMypageBannerGun", imageNameGun);
	}

	public void onClickShowMypageAdvice(View view) {
		startSe("se77");

        // Only GONE counts as collapsed, so an INVISIBLE text view collapses on the next tap. The
        // header image switches between _1 (collapsed) and _2 (expanded).
        if(getVisibility("textViewMypageAdvice") == View.GONE){
            //表示
            setImageResource("imageiewMypageAdvice1", "ui2_mypage_view_header1_2");
            setVisibility("imageiewMypageAdvice2", View.VISIBLE);
            setVisibility("textViewMypageAdvice", View.VISIBLE);

			if(mypageData != null){
				// The same "disable" check as in setMypage keeps a disabled more-button hidden
				// through every toggle.
				if(mypageData.adviceMore.equals("disable") == false) {
					setVisibility("imageViewMypageAdviceButton", View.VISIBLE);
				}
			}
        } else {
            setImageResource("imageiewMypageAdvice1", "ui2_mypage_view_header1_1");
            setVisibility("imageiewMypageAdvice2", View.GONE);
            setVisibility("textViewMypageAdvice", View.GONE);

			if(mypageData != null){
				if(mypageData.adviceMore.equals("disable") == false) {
					setVisibility("imageViewMypageAdviceButton", View.GONE);
				}
			}
        }
    }

    public void onClickShowMypageGoldRireki(View view) {
		startSe("se77");

        if(getVisibility("textViewMypageGoldRireki") == View.GONE){
            //表示
            setImageResource("imageiewMypageGoldRireki1", "ui2_mypage_view_header2_2");
            setVisibility("imageiewMypageGoldRireki2", View.VISIBLE);
            setVisibility("textViewMypageGoldRireki", View.VISIBLE);
			setVisibility("imageViewMypageGoldRirekiButton1", View.VISIBLE);
			setVisibility("imageViewMypageGoldRirekiButton2", View.VISIBLE);
        } else {
            setImageResource("imageiewMypageGoldRireki1", "ui2_mypage_view_header2_1");
            setVisibility("imageiewMypageGoldRireki2", View.GONE);
            setVisibility("textViewMypageGoldRireki", View.GONE);
			setVisibility("imageViewMypageGoldRirekiButton1", View.GONE);
			setVisibility("imageViewMypageGoldRirekiButton2", View.GONE);
        }
    }

    public void onClickShowMypageSenkyou(View view) {
		startSe("se77");

        if(getVisibility("textViewMypageSenkyou") == View.GONE){
            //表示
            setImageResource("imageiewMypageSenkyou1", "ui2_mypage_view_header3_2");
            setVisibility("imageiewMypageSenkyou2", View.VISIBLE);
            setVisibility("textViewMypageSenkyou", View.VISIBLE);
			setVisibility("imageViewMypageSenkyouButton", View.VISIBLE);
        } else {
            setImageResource("imageiewMypageSenkyou1", "ui2_mypage_view_header3_1");
            setVisibility("imageiewMypageSenkyou2", View.GONE);
            setVisibility("textViewMypageSenkyou", View.GONE);
			setVisibility("imageViewMypageSenkyouButton", View.GONE);
        }
    }

    /**
     * Only the exact value "yes" disables an item. This method never re-enables one, so an item
     * disabled once stays greyed out and unclickable on later calls.
     */
    private void setFriendStatusMenuCom(){
        if(friendStatusData != null){
            if(friendStatusData.ouenDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemOuen", "ui2_menu_button_disable");
                setClickable("textViewMenuItemOuen", false);
            }
            if(friendStatusData.gildDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemGuild", "ui2_menu_button_disable");
                setClickable("textViewMenuItemGuild", false);
            }
            if(friendStatusData.dengonDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemDengonWrite", "ui2_menu_button_disable");
                setClickable("textViewMenuItemDengonWrite", false);
            }
            if(friendStatusData.minimailDesiable.equals("yes")) {
                setBackgroundResource("textViewMenuItemMail", "ui2_menu_button_disable");
                setClickable("textViewMenuItemMail", false);
            }
            if(friendStatusData.gunKanyuDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemGun", "ui2_menu_button_disable");
                setClickable("textViewMenuItemGun", false);
            }
            if(friendStatusData.gunShireiDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemGunShirei", "ui2_menu_button_disable");
                setClickable("textViewMenuItemGunShirei", false);
            }

        }
    }
	
	
}
