package jp.peldavio.nora;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Sound;
import jp.peldavio.data.GunStatusData;
import jp.peldavio.data.MonsterData;
import jp.peldavio.data.MypageData;
import jp.peldavio.data.ToolboxData;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;
import jp.peldavio.online.ContentsViewer;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {
	private ToolboxData toolboxData = null;
	private MonsterData monsterData = null;
	private UI2UserData userData = null;
	private MypageData mypageData = null;
	private UI2UiData uiData = null;
	private GunStatusData gunStatusData = null;
	private Sound sound = null;
	private LinearLayout scrollNavView = null;
	private Core2 core = null;
	private Bitmap monsterBitmap = null;
	private ContentsViewer viewer = null;
	private boolean backView = false;
	private int displayWidth = 0;
	private static float scale = 0;
	private int bootActivity = 0;
	private int gunId = 0;
	private String menuLayoutNext = "ui2_mypage";
	private String bootActivityUrl = "";
	private String currentUrl = null;
	private String tabView = null;
	private String fcid = "";
	private AnimationSet hideTitleSet = null;
	private AnimationSet hideMenuViewSet = null;
	private boolean quest1Taped;
	private boolean quest2Taped;
	private boolean quest3Taped;
	private boolean playlistTaped;
	private MutableLinkMovementMethod mutableLinkMovementMethod = null;

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// ツールボックスを表示
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void setToolbox() {
		setText("textViewToolboxSeed", Html.fromHtml(toolboxData.seed));
		setText("textViewToolboxkiller", Html.fromHtml(toolboxData.killer));
		setText("textViewToolboxEtcBasic", Html.fromHtml(toolboxData.etcBasic));

		setText("textViewToolboxWater", Html.fromHtml(toolboxData.water));
		setText("textViewToolboxTreeNuts", Html.fromHtml(toolboxData.treeNuts));

		setText("textViewToolboxKeyItem", Html.fromHtml(toolboxData.keyItem));
		setText("textViewToolboxEmblem", Html.fromHtml(toolboxData.emblem));
		setText("textViewToolboxKingItem", Html.fromHtml(toolboxData.kingItem));
		setText("textViewToolboxCollection", Html.fromHtml(toolboxData.collection));
		setText("textViewToolboxLimitedCollection", Html.fromHtml(toolboxData.limitedCollection));

		setText("textViewToolboxTicket", Html.fromHtml(toolboxData.ticket));
		setText("textViewToolboxMedal", Html.fromHtml(toolboxData.medal));
		setText("textViewToolboxFood", Html.fromHtml(toolboxData.food));
		setText("textViewToolboxPremium", Html.fromHtml(toolboxData.premium));
		setText("textViewToolboxEtcShouhi", Html.fromHtml(toolboxData.etcShouhi));

		setText("textViewToolboxRoyaleW", Html.fromHtml(toolboxData.royaleW));
		setText("textViewToolboxRoyaleS", Html.fromHtml(toolboxData.royaleS));
		setText("textViewToolboxGunBossW", Html.fromHtml(toolboxData.gunBossW));
		setText("textViewToolboxGunBossS", Html.fromHtml(toolboxData.gunBossS));
		setText("textViewToolboxNakamaW", Html.fromHtml(toolboxData.nakamaW));
		setText("textViewToolboxNakamaS", Html.fromHtml(toolboxData.nakamaS));

		setText("textViewToolboxPresentW", Html.fromHtml(toolboxData.presentW));
		setText("textViewToolboxPresentS", Html.fromHtml(toolboxData.presentS));
		setText("textViewToolboxLimitedPresentW", Html.fromHtml(toolboxData.limitedPresentW));
		setText("textViewToolboxLimitedPresentS", Html.fromHtml(toolboxData.limitedPresentS));
		setText("textViewToolboxSpecialPresent", Html.fromHtml(toolboxData.specialPresent));

		setText("textViewToolboxOnlineBattle", Html.fromHtml(toolboxData.onlineBattle));

		// Each text view gets the same shared movement method after its text is set, so links in
		// the HTML react through onUrlClick.
		setMovementMethod("textViewToolboxSeed");
		setMovementMethod("textViewToolboxkiller");
		setMovementMethod("textViewToolboxEtcBasic");

		setMovementMethod("textViewToolboxWater");
		setMovementMethod("textViewToolboxTreeNuts");

		setMovementMethod("textViewToolboxKeyItem");
		setMovementMethod("textViewToolboxEmblem");
		setMovementMethod("textViewToolboxKingItem");
		setMovementMethod("textViewToolboxCollection");
		setMovementMethod("textViewToolboxLimitedCollection");

		setMovementMethod("textViewToolboxTicket");
		setMovementMethod("textViewToolboxMedal");
		setMovementMethod("textViewToolboxFood");
		setMovementMethod("textViewToolboxPremium");
		setMovementMethod("textViewToolboxEtcShouhi");

		setMovementMethod("textViewToolboxRoyaleW");
		setMovementMethod("textViewToolboxRoyaleS");
		setMovementMethod("textViewToolboxGunBossW");
		setMovementMethod("textViewToolboxGunBossS");
		setMovementMethod("textViewToolboxNakamaW");
		setMovementMethod("textViewToolboxNakamaS");

		setMovementMethod("textViewToolboxPresentW");
		setMovementMethod("textViewToolboxPresentS");
		setMovementMethod("textViewToolboxLimitedPresentW");
		setMovementMethod("textViewToolboxLimitedPresentS");
		setMovementMethod("textViewToolboxSpecialPresent");

		setMovementMethod("textViewToolboxOnlineBattle");

		setOnTouchListener("scrollView");

		setOnLongClickListener("imageViewBanner1");
		setOnLongClickListener("imageViewBanner2");
		setOnLongClickListener("imageViewBanner3");
		setOnLongClickListener("imageViewBanner4");

		// Only these four values switch tabs. textViewToolbox3 has no mapping, and any other value
		// keeps the default tab.
		if (tabView != null) {
			if (tabView.equals("basic")) {
				onClickChangeToolbox(getView("textViewToolbox1"));
			} else if (tabView.equals("collect")) {
				onClickChangeToolbox(getView("textViewToolbox2"));
			} else if (tabView.equals("action")) {
				onClickChangeToolbox(getView("textViewToolbox4"));
			} else if (tabView.equals("present")) {
				onClickChangeToolbox(getView("textViewToolbox5"));
			}
		}
	}

	public void onClickChangeMonsterBottom(View view) {
		startSe11();
		// The current URL is recorded with setBackUrl before it is replaced. When backView is set,
		// the flag is used up for this one switch and nothing is recorded.
		if (backView == false) setBackUrl(false, currentUrl);
		else backView = false;
		switch (view.getId()) {
			// モンスター詳細
			case R.id.textViewChangeMonsterSkill:
				setImageResource("textViewChangeMonsterSkill", "ui2_monster_b_tab1_selected");
				setImageResource("textViewChangeMonsterEquip", "ui2_monster_b_tab2");
				setVisibility("linearLayoutMonsterSkill", View.VISIBLE);
				setVisibility("linearLayoutMonsterEquip", View.GONE);
				// The selected tab is encoded in currentUrl, with "/equip" added for the equip
				// tab. Back navigation can then return to the same tab.
				currentUrl = getNativeUrl(menuLayoutNext);
				break;
			case R.id.textViewChangeMonsterEquip:
				setImageResource("textViewChangeMonsterSkill", "ui2_monster_b_tab1");
				setImageResource("textViewChangeMonsterEquip", "ui2_monster_b_tab2_selected");
				setVisibility("linearLayoutMonsterSkill", View.GONE);
				setVisibility("linearLayoutMonsterEquip", View.VISIBLE);
				currentUrl = getNativeUrl(menuLayoutNext) + "/equip";
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// モンスター詳細を表示
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void setMonster() {
		setText("textViewMonsterChar", Html.fromHtml(monsterData.character));
		setText("textViewMonsterType", Html.fromHtml(monsterData.type));
		setText("textViewMonsterSenreki", Html.fromHtml(monsterData.senreki));
		setText("textViewMonsterParam", Html.fromHtml(monsterData.param));
		setText("textViewMonsterSkill", Html.fromHtml(monsterData.skill));
		setText("textViewMonsterSkillLv", Html.fromHtml(monsterData.skillLv));
		setText("textViewMonsterEquip", Html.fromHtml(monsterData.equip));
		setText("textViewMonsterSeed", Html.fromHtml(monsterData.seed));

		setMovementMethod("textViewMonsterChar");
		setMovementMethod("textViewMonsterType");
		setMovementMethod("textViewMonsterSenreki");
		setMovementMethod("textViewMonsterParam");
		setMovementMethod("textViewMonsterSkill");
		setMovementMethod("textViewMonsterSkillLv");
		setMovementMethod("textViewMonsterEquip");
		setMovementMethod("textViewMonsterSeed");

		ImageView monsterImageView = (ImageView) getView("imageViewMonsterMonster");
		if (monsterImageView != null) {
			// The width is half of the display minus 18 dp rounded to pixels. For example, with
			// displayWidth 1080 and scale 3: 18*3+0.5 truncates to 54, and (1080-54)/2 gives 513.
			resizeStatusView(monsterImageView, (displayWidth - (int) ((18 * scale) + 0.5f)) / 2, 0);
			monsterImageView.setImageBitmap(null);
			monsterImageView.setImageBitmap(monsterBitmap);
		}

		// Any non-null tabView opens the equip tab, whatever its value. This goes through the
		// click handler, so it also plays the sound and records a back URL.
		if (tabView != null) {
			onClickChangeMonsterBottom(getView("textViewChangeMonsterEquip"));
		}
	}

	/**
	 * A missing view is skipped silently. The other small setters below behave the same way.
	 */
	private void setText(String id, Spanned text) {
		TextView textView = (TextView) getView(id);
		if (textView != null) textView.setText(text);
	}

	private void setMovementMethod(String id) {
		TextView textView = (TextView) getView(id);
		if (textView != null) textView.setMovementMethod(mutableLinkMovementMethod);
	}

	private void setClickable(String id, boolean value) {
		View view = getView(id);
		if (view != null) view.setClickable(value);
	}

	private void setProgress(String id, int value) {
		ProgressBar progressBar = (ProgressBar) getView(id);
		if (progressBar != null) progressBar.setProgress(value);
	}

	private void setTitle(String strTitle) {
		setText("textViewTitle", strTitle);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Webページを開く
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWeb(View v) {
		String url = getAbsoluteUrl(getOnClickUrl(v.getId()));
		checkUrlSound(url);
		loadUrl2(url);
	}

	/**
	 * Same steps as the click handler, but for a URL string that is already known.
	 */
	private void onClickWeb(String url) {
		url = getAbsoluteUrl(url);
		checkUrlSound(url);
		loadUrl2(url);
	}

	private void onClickWebBrowser(String url) {
		try {
			// RuntimeException covers ActivityNotFoundException when no app handles ACTION_VIEW.
			// The failure is only logged, and the user sees nothing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAbsoluteUrl(url))));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Webページを開く（フレンド用）
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWebFriend(View v) {
		String url = getAbsoluteUrl(getOnClickUrl(v.getId()));
		switch (v.getId()) {
			case R.id.imageViewFriendStatusButton2:
			case R.id.textViewMenuItemOuen:
				// 応援設定
				url += "&id=" + fcid;
				startSe("se53");
				// Only the ouen setting plays its own sound and reloads the UI JSON before the
				// page loads.
				loadUiJson();
				break;
			default:
				url += "&fcid=" + fcid;
				break;
		}
		loadUrl2(url);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// マッチング処理
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickMatching(View view) {
		int onlineBattleId = 0;
		// Only imageViewHeaderMenu7 maps to a URL key. Any other view leaves the key at 0.
		switch (view.getId()) {
			case R.id.imageViewHeaderMenu7:
				onlineBattleId = R.id.imageViewHeaderMenu7;
				break;
		}

		startSe11();
		String url = getOnClickUrl(onlineBattleId);
		viewer.showDialogMatchingStart(url);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// オンラインバトルの開催状況に応じたページを開く
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWebTime(View view) {
		int onlineBattleId = 0;
		// A plate and its header button share a battle. While the battle is enabled its header
		// page opens. Otherwise the matching mypage boss banner page opens. Unlisted views leave
		// the key at 0.
		switch (view.getId()) {
			case R.id.imageViewStatusPlate1:
			case R.id.imageViewHeaderMenu1:
				onlineBattleId = uiData.onlineBattle1Enable ? R.id.imageViewHeaderMenu1 : R.id.imageViewMypageBannerRTBBoss;
				break;
			case R.id.imageViewStatusPlate2:
			case R.id.imageViewHeaderMenu2:
				onlineBattleId = uiData.onlineBattle2Enable ? R.id.imageViewHeaderMenu2 : R.id.imageViewMypageBannerPZBBoss;
				break;
			case R.id.imageViewStatusPlate3:
			case R.id.imageViewHeaderMenu3:
				onlineBattleId = uiData.onlineBattle3Enable ? R.id.imageViewHeaderMenu3 : R.id.imageViewMypageBannerTCBBoss;
				break;
			case R.id.imageViewStatusPlate4:
			case R.id.imageViewHeaderMenu4:
				onlineBattleId = uiData.onlineBattle4Enable ? R.id.imageViewHeaderMenu4 : R.id.imageViewMypageBannerCRBBoss;
				break;
			case R.id.imageViewStatusPlate5:
			case R.id.imageViewHeaderMenu5:
				onlineBattleId = uiData.onlineBattle5Enable ? R.id.imageViewHeaderMenu5 : R.id.imageViewMypageBannerACBBoss;
				break;
		}

		String url = getAbsoluteUrl(getOnClickUrl(onlineBattleId));
		checkUrlSound(url);
		loadUrl2(url);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// メニューやWebページを開く
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWebEx(View v) {
		// Reset on every click. Cases that never assign it (command, dattai, jusyou, playlist,
		// ueki, monster setting) rely on this so they take the web-view path.
		bootActivity = 0;
		String bootUrl = "";
		String jingleName = "";
		switch (v.getId()) {
			case R.id.imageViewMypageHelp: {
				bootUrl = mypageData.helpUrl;
				bootActivity = 0;
			}
			break;
			case R.id.textViewGunStatusNyuudan: {
				bootUrl = gunStatusData.nyuudanUrl;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemDungeon: {
				bootUrl = mypageData.danUrl;
				bootActivity = 3;
				// Only the first tap saves config slot 7 and stops the highlight animation. Story
				// uses slot 6, field uses slot 8 and the playlist uses slot 4.
				if (quest2Taped == false) {
					saveConfig2(7);
					stopAlpha2();
				}
			}
			break;
			case R.id.textViewMenuItemField: {
				bootUrl = getAbsoluteUrl(getOnClickUrl(v.getId()));
				bootActivity = 0;
				if (quest3Taped == false) {
					saveConfig2(8);
					stopAlpha2();
				}
			}
			break;
			case R.id.textViewMenuItemSlot: {
				showSlot();
				return;
			}
			case R.id.textViewMenuItemPoker: {
				showPoker();
				return;
			}
			case R.id.textViewMenuItemBlackjack: {
				showBlackjack();
				return;
			}
			case R.id.textViewMenuItemUranai: {
				showUranai();
				return;
			}
			case R.id.textViewMenuItemDoraris: {
				showTetris();
				return;
			}
			case R.id.textViewMenuItemEtcChangeUi: {
				showChangeUiDialog();
				return;
			}
			case R.id.textViewFooter0:
				startSe("se97");
				// fcid is cleared before returning to the mypage layout. Later URLs built from
				// fcid then carry an empty value.
				fcid = "";
				menuLayoutNext = "ui2_mypage";
				showMypage();
				return;
			case R.id.textViewFooter1:
			case R.id.textViewMenuItemEtcStatus:
				menuLayoutNext = "ui2_status";
				showMypage();
				return;
			case R.id.textViewFooter4:
			case R.id.imageViewMenuItemGoldBuy:
			case R.id.linearLayoutMenuBuy:
			case R.id.imageViewBanner2:
				startSe11();
				// Any buy URL containing "pay3.php" goes to in-app billing. Everything else opens
				// in the external browser.
				if (userData.buyUrl.contains("pay3.php")) {
					showInAppBilling("pay3.php");
				} else {
					onClickWebBrowser(userData.buyUrl);
				}
				return;
			case R.id.textViewFooter5:
			case R.id.textViewMenuItemShopTeiki:
			case R.id.imageViewBanner4:
				startSe11();
				// "app=no" is checked first, so a URL holding both markers opens the browser. A
				// URL with neither marker only plays the sound.
				if (userData.teikiUrl.contains("app=no")) {
					onClickWebBrowser(userData.teikiUrl);
				} else if (userData.teikiUrl.contains("app=native")) {
					showInAppBilling("pay5.php");
				}
				return;
			case R.id.imageViewMypageNewMail: {
				bootUrl = mypageData.newMail;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewOuen: {
				bootUrl = mypageData.newOuen;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemMonsterBattle: {
				bootUrl = mypageData.battleUrl;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemStory: {
				bootUrl = getAbsoluteUrl(getOnClickUrl(v.getId()));
				bootActivity = 0;
				if (quest1Taped == false) {
					saveConfig2(6);
					stopAlpha2();
				}
			}
			break;
			case R.id.imageViewMypageNewGacha: {
				bootUrl = mypageData.newGacha;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewGuild: {
				bootUrl = mypageData.newGuild;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewDengon: {
				bootUrl = mypageData.newDengon;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewBattle: {
				bootUrl = mypageData.newBattle;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemGunZukan:
				bootUrl = gunStatusData.bossZukanUrl;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs1:
				bootUrl = gunStatusData.bbs1Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs2:
				bootUrl = gunStatusData.bbs2Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs3:
				bootUrl = gunStatusData.bbs3Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs4:
				bootUrl = gunStatusData.bbs4Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunCommand:
				bootUrl = gunStatusData.commandUrl;
				break;
			case R.id.textViewMenuItemGunDattai:
				// When gunId matches uiData.gunId, this item opens the nyuudan page instead of the
				// dattai page.
				if (gunId == uiData.gunId) {
					bootUrl = gunStatusData.nyuudanUrl;
				} else {
					bootUrl = gunStatusData.dattaiUrl;
				}
				break;
			case R.id.textViewMenuItemGunJusyou:
				bootUrl = gunStatusData.jusyouUrl;
				break;
			// 図鑑
			case R.id.textViewMenuItemEtcZukan:
				menuLayoutNext = "ui2_status_zukan";
				showMypage();
				return;
			case R.id.textViewMenuItemZukan6:
				showEnemyBook("fcid=" + fcid);
				return;
			case R.id.textViewMenuItemEtcRireki:
				menuLayoutNext = "ui2_status_rireki";
				showMypage();
				return;
			case R.id.linearLayoutMenuAction:
				// The action menu opens as a web dialog instead of in the main web view.
				showDialogWeb("web_dialog=" + getOnClickUrl(R.id.linearLayoutMenuAction), 1);
				return;
			case R.id.imageViewMypageNewPresent:
				bootUrl = mypageData.newPresent;
				bootActivity = 0;
				break;
			case R.id.imageViewMypageNewInfo:
				bootUrl = mypageData.newInfo;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemTraining:
				bootUrl = mypageData.trUrl;
				bootActivity = 0;
				break;
			case R.id.linearLayoutMenuPlayList:
				bootUrl = getAbsoluteUrl(getOnClickUrl(v.getId()));
				// Unlike the quest entries, this saves the slot but leaves the highlight animation
				// running.
				if (playlistTaped == false) saveConfig2(4);
				break;
			case R.id.linearLayoutMenuUeki:
				bootUrl = getOnClickUrl(R.id.linearLayoutMenuUeki);
				jingleName = "se67";
				break;
			case R.id.linearLayoutMenuMonsterSetting:
				bootUrl = getOnClickUrl(R.id.linearLayoutMenuMonsterSetting);
				jingleName = "se68";
				break;
			case R.id.textViewMenuItemEtcPrologue:
				showPrologue(1);
				return;
			case R.id.textViewMenuItemQuiz:
				bootUrl = mypageData.quizUrl;
				bootActivity = 0;
				break;
		}
		// The literal string "null" counts as missing, like the empty string, and the click then
		// does nothing. Cases that return earlier never reach this check.
		if (bootUrl.equals("null") || bootUrl.equals("")) return;
		// Only the dungeon entry sets bootActivity nonzero. Even then, the URL must contain
		// "boot.php" to go through core request 6 with the loading overlay. Every other URL loads
		// straight into the web view.
		if (bootActivity != 0 && bootUrl.contains("boot.php")) {
			// Kept so the reply to request 6 can be matched to the URL that started it.
			bootActivityUrl = bootUrl;
			showLoading2();
			core.sendRequest(6, getAbsoluteUrl(bootUrl));
		} else {
			String url = getAbsoluteUrl(bootUrl);
			// A fixed jingle replaces the URL-based sound. It is never played in addition to it.
			if (!jingleName.isEmpty()) {
				startSe(jingleName);
			} else {
				checkUrlSound(url);
			}
			loadUrl2(url);
		}
	}

	private void showMypage() {
		if (sound != null) {
			sound.startSoundAsync("bgm=15");
		}
		resetMenuImageFilter();
		setColorFilter("imageViewMenuMypage", 0x66000066);
		// Only one of the menu scroll view and the web view is animated out. The menu wins when
		// both are visible.
		if (getVisibility("scrollViewMenu") == View.VISIBLE) {
			startAnimation("scrollViewMenu", hideMenuViewSet);
		} else if (getVisibility("webViewMain") == View.VISIBLE) {
			startAnimation("webViewMain", hideMenuViewSet);
		}
		if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
			startAnimation("relativeLayoutTitle", hideTitleSet);
		}
		// The nav highlight is stopped only when the nav view exists and is visible.
		if (scrollNavView != null && scrollNavView.getVisibility() == View.VISIBLE) {
			stopAlpha();
		}
		loadMypageJson();
		// Message 301 is posted with a 240 delay after the mypage JSON load is started.
		core.sendMessageDelayed(301, 240);
	}

}
