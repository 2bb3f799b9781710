package jp.peldavio.nora;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.data.UI2UserData;

/**
 * The main screen. Overlays such as the loading animation, tap hints and scroll arrow are built in
 * code and stacked over the inflated layout with addContentView.
 */
public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

	private UI2UserData userData;

	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;
	private ImageView loadingImage = null;
	private ImageView imageViewScrollNav = null;
	private LinearLayout loadingView = null;
	private LinearLayout scrollNavView = null;

	/**
	 * These flags make each overlay get added only once per activity instance.
	 */
	private boolean setOverlayView1 = false;
	private boolean setOverlayView2 = false;
	private boolean loading2Visible = false;
	private boolean tapLockCheck;
	private int loadingWidth;
	private int loadingHeight;
	private int displayWidth;
	private int displayHeight;
	private AnimationDrawable frameAnimation = null;

	/**
	 * スクロールナビゲーションを用意（初期状態は非表示）
	 */
	private void setScrollNavView()
	{
		// The arrow is 1/15 of the display width, for example 72 px on a 1080-wide screen.
		int arrowSize1 = (int)((double)displayWidth / 15d);
		int arrowSize2 = (int)((double)displayWidth / 15d);
		// logoX is used as the top padding and logoY as the left padding below, so the arrow sits
		// about 4.58 arrow heights above the bottom and 1.6 arrow widths in from the right. For a
		// 1080x1920 display the arrow is 72, the top is 1590 and the left is 964.
		double logoX = (double)displayHeight - arrowSize1 * 4.58d;
		double logoY = (double)displayWidth - arrowSize2 * 1.6d;

		// オーバーレイ表示するレイアウトの作成と配置
		scrollNavView = new LinearLayout(this);
		// The navigation is built hidden and only shows once its visibility is changed.
		scrollNavView.setVisibility(View.GONE);
		scrollNavView.setPadding((int)logoY, (int)logoX, 0, 0);

		// イメージビューの作成と配置
		imageViewScrollNav = new ImageView(this);
		imageViewScrollNav.setImageResource(getId("ui2_scroll_arrow", "drawable"));
		imageViewScrollNav.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					onClickPageScroll(null);
				}
				// Returning true for every action, including ACTION_DOWN, is what makes the later
				// ACTION_UP reach this listener. It also keeps the touch from falling through to
				// views underneath.
				return true;
			}
		});
		LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(arrowSize1, arrowSize2);
		scrollNavView.addView(imageViewScrollNav, logoParam);

		addContentView(scrollNavView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * タップで閉じるオーバーレイを表示
	 */
	private void setOverlayView1()
	{
		// 既にオーバーレイ表示済みの場合、何もしない。
		if (setOverlayView1) {
			return;
		}
		// The flag is set before anything is measured, so repeated calls add at most one overlay.
		setOverlayView1 = true;

		int headH = 0;
		int footH = 0;

		// 取得対象のビューの取得
		ImageView imageViewHeader1 = (ImageView) getView("imageViewHeader");
		if (imageViewHeader1 != null) {
			headH = imageViewHeader1.getHeight();
		}

		LinearLayout linearLayoutHeader2 = (LinearLayout) getView("linearLayoutHeader2");
		LinearLayout linearLayoutHeader3 = (LinearLayout) getView("linearLayoutHeader3");
		if (linearLayoutHeader2 != null && linearLayoutHeader3 != null)
		{
			// If either layout is missing, or it has not been laid out yet, the height stays 0 and
			// the message view is zero-sized.
			footH = linearLayoutHeader2.getHeight() + linearLayoutHeader3.getHeight();
		}

		// オーバーレイ表示するレイアウトの作成と配置
		LinearLayout wLayout = new LinearLayout(this);
		wLayout.setPadding(0, headH, 0, 0);

		// メッセージの取得
		String message = getString("textViewHeaderTap");

		// テキストビューの作成と配置
		TextView textView = new TextView(this);
		// This is black at about 60% opacity.
		textView.setBackgroundColor(0x99000000);
		textView.setTextColor(0xffffffff);
		textView.setGravity(Gravity.CENTER);
		// With a multiplier of 0, each line's height is only the 50 px extra, whatever the text
		// size.
		textView.setLineSpacing(50, 0);
		textView.setTextSize(12);
		textView.setText(message);
		textView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// Only the text view is hidden. The surrounding layout stays attached to the
					// activity.
					v.setVisibility(View.GONE);
					saveConfig2(3);
				}
				return true;
			}
		});

		// テキストビューを配置したレイアウトをアクティビティに配置
		wLayout.addView(textView, new LinearLayout.LayoutParams(displayWidth, footH));
		// The overlay spans the whole display over the inflated content. It relies on displayWidth
		// and displayHeight being set first, because zero gives an empty overlay.
		addContentView(wLayout, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * タップ位置を示す矢印のオーバーレイを表示
	 */
	private void setOverlayView2()
	{
		// 既にオーバーレイ表示済みの場合、何もしない。
		if (setOverlayView2) {
			return;
		}
		setOverlayView2 = true;

		int headH = 0;

		// 取得対象のビューの取得
		ImageView imageViewHeader1 = (ImageView) getView("imageViewHeader");
		LinearLayout linearLayoutHeader1 = (LinearLayout) getView("linearLayoutHeader1");
		if (imageViewHeader1 != null && linearLayoutHeader1 != null)
		{
			// The arrows sit below both headers plus 11% of the width. If either header is missing
			// they sit at the very top.
			headH = imageViewHeader1.getHeight() + linearLayoutHeader1.getHeight() + (int)((double)displayWidth * 0.11d);
		}

		int arrowSize1 = (int)((double)displayWidth / 15d);

		RelativeLayout relativeLayout = new RelativeLayout(this);

		imageViewZukanTapArrow = new ImageView(this);
		imageViewRirekiTapArrow = new ImageView(this);

		imageViewZukanTapArrow.setImageResource(getId("ui2_tap_arrow", "drawable"));
		imageViewRirekiTapArrow.setImageResource(getId("ui2_tap_arrow", "drawable"));

		RelativeLayout.LayoutParams zukanLP = new RelativeLayout.LayoutParams(arrowSize1, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rirekiLP = new RelativeLayout.LayoutParams(arrowSize1, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// This puts the arrows at 47% and 67% of the width, which is 507 and 723 on a 1080-wide
		// display.
		double x1 = displayWidth * 0.47d;
		double x2 = displayWidth * 0.67d;

		zukanLP.setMargins((int)x1, headH, 0, 0);
		rirekiLP.setMargins((int)x2, headH, 0, 0);

		relativeLayout.addView(imageViewZukanTapArrow, zukanLP);
		relativeLayout.addView(imageViewRirekiTapArrow, rirekiLP);

		addContentView(relativeLayout, new RelativeLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * タップ矢印の配置を設定して表示
	 */
	private void setTapArrow(String viewName, int topMerge)
	{
		int arrowSize1 = (int)((double)displayWidth / 15d);

		// Layout params must match the type of the view's parent. So a nonzero topMerge suits a
		// view inside a RelativeLayout, and zero suits one inside a LinearLayout.
		if (topMerge != 0) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(arrowSize1, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.setMargins(0, topMerge, 0, 0);
			setLayoutParams(viewName, layoutParams);
		} else {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(arrowSize1, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The negative top margin pulls the arrow up over the view above it. For an arrow size
			// of 72 that is -108 on top and 36 below.
			layoutParams.setMargins(0, (int)((double)arrowSize1 * -1.5d), 0, (int)((double)arrowSize1 * 0.5d));
			setLayoutParams(viewName, layoutParams);
		}

		setVisibility(viewName, View.VISIBLE);
	}

	/**
	 * ロードアニメーションの用意
	 */
	private void setLoadingView()
	{
		// 設定の読み込み
		SharedPreferences pref = getSharedPreferences("frame", MODE_PRIVATE);
		loadingWidth = pref.getInt("loadingWidth", 0);
		loadingHeight = pref.getInt("loadingHeight", 0);
		int loadingTop = pref.getInt("loadingTop", 0);
		int loadingLeft = pref.getInt("loadingLeft", 0);
		int loadingWidthNew = (int)((double)displayWidth * 0.11d);

		// 前回サイズと異なれば修正
		if (loadingWidth != loadingWidthNew) {
			loadingWidth = loadingWidthNew;
			// The loading image is 7/6 as tall as it is wide and sits 2.5 image heights above the
			// bottom, 20 px in from the right. For 1080x1920 that gives width 118, height 137, top
			// 1577 and left 942.
			loadingHeight = (int)((double)loadingWidth / 6d * 7d);
			loadingTop = (int)((double)displayHeight - ((double)loadingHeight * 2.5d));
			loadingLeft = displayWidth - loadingWidth - 20;

			// 保存
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("loadingWidth", loadingWidth);
			editor.putInt("loadingHeight", loadingHeight);
			editor.putInt("loadingTop", loadingTop);
			editor.putInt("loadingLeft", loadingLeft);
			// apply writes in the background. The locals are used straight away, so this method
			// does not wait on the write.
			editor.apply();
		}

		loadingView = new LinearLayout(this);
		loadingView.setVisibility(View.GONE);
		loadingView.setPadding(loadingLeft, loadingTop, 0, 0);
		loadingImage = new ImageView(this);
		loadingView.addView(loadingImage, new LinearLayout.LayoutParams(loadingWidth, loadingHeight));
		addContentView(loadingView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
		// If userData is still null here, frameAnimation stays null and the show and hide methods
		// skip the animation until this is called again.
		setLoadingImage();
	}

	/**
	 * ロードアニメーションの画像を設定
	 */
	private void setLoadingImage()
	{
		if (loadingImage != null && userData != null) {
			// Resource names cannot contain hyphens, so each one in charId becomes an underscore.
			String res = "loading_" + userData.charId.replace("-", "_");
			loadingImage.setBackgroundResource(getId(res, "xml"));
			// The cast fails at run time if the resource is not an animation list.
			frameAnimation = (AnimationDrawable) loadingImage.getBackground();
		}
	}

	/**
	 * ロード画面をON
	 */
	private void showLoading1()
	{
		if (loadingView != null) {
			// A clickable overlay takes the taps itself, so the screen behind is locked only when
			// tapLockCheck is set.
			if (tapLockCheck) {
				loadingView.setClickable(true);
			}

			loadingView.setVisibility(View.VISIBLE);
		}
		// The isRunning check keeps repeated show calls from restarting the animation.
		if (frameAnimation != null && !frameAnimation.isRunning()) {
			frameAnimation.start();
		}
	}

	/**
	 * ロード画面をOFF
	 */
	private void hideLoading1()
	{
		if (loadingView != null) {
			if (tapLockCheck) {
				loadingView.setClickable(false);
			}

			loadingView.setVisibility(View.GONE);
		}
		if (frameAnimation != null && frameAnimation.isRunning()) {
			frameAnimation.stop();
		}
	}

	/**
	 * 背景付き・タップ不可のロード画面をON
	 */
	private void showLoading2()
	{
		loading2Visible = true;

		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			// Unlike showLoading1, this always blocks taps and darkens the screen to about 67%
			// black.
			loadingView.setClickable(true);
			loadingView.setBackgroundColor(0xaa000000);
		}
		if (frameAnimation != null && !frameAnimation.isRunning()) {
			frameAnimation.start();
		}
	}

	/**
	 * リンク先を取得
	 */
	private String getOnClickUrl(int resId)
	{
		// A switch on R.id values needs them to be compile-time constants. Ids that fall through
		// share one path, and any unmapped id goes to the info page at the end.
		switch (resId)
		{
			case R.id.imageViewMenuItemGacha1: return "/member/gacha.php";
			case R.id.imageViewMenuItemGacha2: return "/member/gacha2.php";
			case R.id.imageViewMenuItemGacha3: return "/member/gacha3.php";
			case R.id.imageViewMenuItemGachaFree: return "/member/free_gacha.php";
			case R.id.imageViewMenuItemGoldTouroku: return "/member/af_pc.php";
			case R.id.imageViewMenuItemGoldBuy: return "/member/pay2.php?app=no";
			case R.id.imageViewMenuItemGoldFriend: return "/member/party.php?page=friend";
			case R.id.imageViewMenuItemGoldEtc: return "/member/page.php?page=get_point";
			case R.id.imageViewBanner1: return "/member/af_pc.php";
			case R.id.imageViewBanner3: return "/member/party.php?page=friend";
			case R.id.imageViewHeaderMenu1: return "/member/real_time_battle1.php";
			case R.id.imageViewHeaderMenu2: return "/member/real_time_battle3.php";
			case R.id.imageViewHeaderMenu3: return "/member/real_time_battle2.php";
			case R.id.imageViewHeaderMenu4: return "/member/real_time_battle4.php";
			case R.id.imageViewHeaderMenu5: return "/member/real_time_battle5.php";
			case R.id.imageViewHeaderMenu7: return "/matching_start.php?game=100";
			case R.id.textViewMenuItemCommList: return "/member/subcat2.php";
			case R.id.textViewMenuItemCommGuild: return "/member/subcat3.php";
			case R.id.textViewMenuItemCommBlack: return "/member/blist.php?sqls=clear";
			case R.id.textViewMenuItemCommLike: return "/member/flist.php?sqls=clear";
			case R.id.textViewMenuItemCommParty: return "/member/friend_list.php";
			case R.id.textViewMenuItemCommDengon: return "/member/status.php?mode=detail&id=&next_page=1";
			case R.id.textViewMenuItemCommSyame:
			case R.id.textViewMenuItemSyame: return "/member/image_mail.php";
			case R.id.textViewMenuItemCommPresent:
			case R.id.textViewMenuItemPresent: return "/member/pbox.php";
			case R.id.textViewMenuItemCommTweet: return "/member/tw00.php";
			case R.id.linearLayoutStatusKiai: return "/member/kiai.php";
			case R.id.imageViewStatusButton1: return "/member/pbox.php";
			case R.id.imageViewStatusButton2: return "/member/ouen.php?read_ui=yes";
			case R.id.imageViewStatusButton3: return "/member/subcat3.php";
			case R.id.imageViewStatusButton4: return "/member/status.php?mode=detail&id=&next_page=1";
			case R.id.imageViewStatusButton5: return "/member/mail_box2.php?sql=clear";
			case R.id.imageViewStatusButton6: return "/member/rank_hist.php";
			case R.id.imageViewStatusPlate1: return "/member/real_time_battle1.php";
			case R.id.imageViewStatusPlate2: return "/member/real_time_battle3.php";
			case R.id.imageViewStatusPlate3: return "/member/real_time_battle2.php";
			case R.id.imageViewStatusPlate4: return "/member/real_time_battle4.php";
			case R.id.imageViewStatusPlate5:
			case R.id.imageViewMypageBannerACB: return "/member/real_time_battle5.php";
			// This case also hides the "new" badge, so looking up this id has a visible side
			// effect.
			case R.id.linearLayoutMenuTouroku: setVisibility("imageViewMainTourokuNew", View.INVISIBLE); return "/member/af_pc.php";
			case R.id.textViewMenuItemParty: return "/member/set_party.php";
			case R.id.linearLayoutMenuUeki: return "/member/subcat11.php";
			case R.id.linearLayoutMenuAction: return "/member/show_koudou.php";
			case R.id.linearLayoutMenuMonsterSetting: return "/member/subcat10.php";
			case R.id.linearLayoutMenuPlayList:
			case R.id.textViewMenuItemEtcPlayList: return "/member/playlist.php";
			case R.id.textViewMenuItemRankingOld: return "/member/past_rank.php";
			case R.id.textViewMenuItemRankingOld2: return "/member/past_rank2.php";
			case R.id.textViewMenuItemRankingDaily: return "/member/page.php?page=rank2";
			case R.id.textViewMenuItemRankingMonthly: return "/member/page.php?page=rank";
			case R.id.textViewMenuItemRankingDoraris: return "/member/doraris_ranking.php";
			case R.id.textViewMenuItemRankingBeginner: return "/member/srank.php";
			case R.id.textViewMenuItemGoldGet: return "/member/point_hist.php";
			case R.id.textViewMenuItemItemGet: return "/member/item_hist.php";
			case R.id.textViewMenuItemField: return "/member/field.php";
			case R.id.textViewMenuItemLogin: return "/member/lstamp.php";
			case R.id.textViewMenuItemDoraris: return "/member/tetris.php";
			case R.id.textViewMenuItemUranai: return "/member/uranai.php";
			case R.id.textViewMenuItemGunShirei: return "/member/gun_shirei.php";
			case R.id.textViewMenuItemShitei: return "/member/shitei.php";
			case R.id.textViewMenuItemShopKoukanjo: return "/member/subcat1.php";
			case R.id.textViewMenuItemShopBukiya: return "/member/arms.php";
			case R.id.textViewMenuItemShopDouguya: return "/member/tool.php";
			case R.id.textViewMenuItemShopKajiya: return "/member/kajiya.php";
			case R.id.textViewMenuItemShopTeiki: return "/member/pay5.php?app=no";
			case R.id.textViewMenuItemBlack: return "/member/black_list.php";
			case R.id.textViewMenuItemStory: return "/member/bouken.php";
			case R.id.textViewMenuItemArena: return "/member/battle_new.php?pag=top";
			case R.id.textViewMenuItemZukan1: return "/member/zukan.php?smode=foods";
			case R.id.textViewMenuItemZukan2: return "/member/zukan4.php";
			case R.id.textViewMenuItemZukan3: return "/member/zukan2.php?smode=foods";
			case R.id.textViewMenuItemZukan4: return "/member/put_in.php";
			case R.id.textViewMenuItemZukan5: return "/member/put_in2.php";
			case R.id.textViewMenuItemEtcPrologue: return "/member/html5/movie/proro.php?bgm=08&menu=no&seft=09";
			case R.id.textViewMenuItemEtcSettings: return "/member/page.php?page=reg_top";
			case R.id.textViewMenuItemEtcKankin: return "/member/change.php";
			case R.id.textViewMenuItemKikaku: return "/member/kikaku.php";
			case R.id.textViewMenuItemSenreki: return "/member/sonota.php";
			case R.id.textViewMenuItemEtcPcAccess: return "/member/pc.php";
			case R.id.imageViewFriendStatusButton1:
			case R.id.textViewMenuItemGun: return "/member/sendmail3.php";
			case R.id.imageViewFriendStatusButton2:
			case R.id.textViewMenuItemCommOuen:
			case R.id.textViewMenuItemOuen: return "/member/ouen.php?read_ui=yes";
			case R.id.imageViewFriendStatusButton3:
			case R.id.textViewMenuItemGuild: return "/member/gild3.php";
			case R.id.imageViewFriendStatusButton4:
			case R.id.textViewMenuItemDengonWrite: return "/member/write_message2.php?table=message_board_status&mode=add";
			case R.id.imageViewFriendStatusButton5:
			case R.id.textViewMenuItemMail: return "/member/sendmail2.php";
			case R.id.imageViewFriendStatusButton6:
			case R.id.textViewMenuItemJusyou: return "/member/rank_hist.php";
			case R.id.imageViewFriendStatusButton7:
			case R.id.textViewMenuItemLike: return "/member/friendlist.php";
			case R.id.imageViewFriendStatusButton8:
			case R.id.textViewMenuItemPresent2: return "/member/sendp.php";
			case R.id.textViewFooter10: return "/member/battle_new.php?pag=top";
			case R.id.textViewFooter2: return "/member/playlist.php";
			case R.id.textViewFooter3: return "/member/af_pc.php";
			case R.id.textViewFooter11: return "/member/page.php?page=reg_top";
			case R.id.textViewFooter12: return "/member/subcat8.php";
			case R.id.textViewFooter13: return "/member/flist.php?sqls=clear";
			case R.id.textViewFooter6:
			case R.id.textViewMenuItemCommMail: return "/member/mail_box2.php?sql=clear";
			case R.id.imageViewHelp:
			case R.id.textViewMenuItemEtcHelp: return "/member/subcat8.php";
			case R.id.textViewFooter8:
			case R.id.textViewMenuItemCommGun: return "/member/subcat4.php";
			case R.id.textViewFooter9:
			case R.id.textViewMenuItemCommHiroba: return "/member/ms_board22.php";
			case R.id.imageViewMypageBannerPZB: return "/member/real_time_battle3.php";
			case R.id.imageViewMypageBannerRTB: return "/member/real_time_battle1.php";
			case R.id.imageViewMypageBannerTCB: return "/member/real_time_battle2.php";
			case R.id.imageViewMypageBannerCRB: return "/member/real_time_battle4.php";
			case R.id.imageViewMypageBannerPZBBoss: return "/member/real_time_battle_boss1.php";
			case R.id.imageViewMypageBannerRTBBoss: return "/member/real_time_battle_boss2.php";
			case R.id.imageViewMypageBannerTCBBoss: return "/member/real_time_battle_boss3.php";
			case R.id.imageViewMypageBannerCRBBoss: return "/member/real_time_battle_boss4.php";
			case R.id.imageViewMypageBannerACBBoss: return "/member/real_time_battle_boss5.php";
			case R.id.imageViewMypageSenkyouButton: return "/member/battle_log.php?seft=09";
			case R.id.imageViewMypageGoldRirekiButton1: return "/member/page.php?page=rank2&seft=09";
			case R.id.imageViewMypageGoldRirekiButton2: return "/member/page.php?page=rank&seft=09";
			case R.id.imageViewMypageAdviceButton: return "/member/more.php?seft=09";
			case R.id.imageViewMypageMessageButton: return "/member/more2.php?seft=09";
			case R.id.imageViewMypageTweetButton1: return "/member/tw00.php?mode=w";
		}

		return "/member/info.php";
	}
}
