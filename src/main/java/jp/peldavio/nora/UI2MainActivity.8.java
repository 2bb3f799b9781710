package jp.peldavio.nora;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.Random;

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
import jp.peldavio.data.StatusData;
import jp.peldavio.data.ToolboxData;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;

public class UI2MainActivity extends BaseActivity implements
		View.OnTouchListener, View.OnLongClickListener,
		MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface,
		Core2.CoreInterface {

	// 背景動画用のSurfaceView
	private SurfaceView surfaceView;

	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;

	private LinearLayout scrollNavView = null;

	private Sound sound;

	private boolean setLooping = true;

	// 表示画像
	private Bitmap playerBitmap;
	private Bitmap monsterBitmap;

	// data
	private UI2UiData uiData;
	private StatusData statusData;
	private MypageData mypageData;
	private FriendStatusData friendStatusData;
	private GunStatusData gunStatusData;
	private MonsterData monsterData;
	private ToolboxData toolboxData;
	private UI2UserData userData;

	private boolean mypageBgCheck;
	private boolean voiceCheck;

	private boolean backView = false;

	private int bootActivity = 0;
	private int monsterId = 0;
	private int gunId = 0;

	private String menuLayout = "ui2_mypage";
	private String menuLayoutNext = "ui2_mypage";
	private String bgImageNext = "";
	private String bootActivityUrl = "";
	private String currentUrl = null;

	private String fcid = "";

	private boolean avatarTaped;
	private boolean statusTaped;
	private boolean rirekiTaped;
	private boolean zukanTaped;

	private AnimationSet showWebViewSet = null;

	private String video1 = "";
	private String video2Next = "";

	// 次に表示するレイアウトに応じたJSONと画像を読み込む
	private Integer loadMypageJsonBack() {

		Integer code = 1;

		try {

			switch (menuLayoutNext) {
			case "ui2_mypage":
				code = mypageData.loadJson(getAbsoluteUrl2("/api/mypage.php"));
				// A monsterId of 0 means no monster. It is cleared first so a value from the
				// previous load never carries over when mypage reports none.
				monsterId = 0;
				if (mypageData != null && mypageData.monsterId != 0) {
					monsterId = mypageData.monsterId;
				}
				resetBitmap(3);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ mypageData.playerImg);
				if (monsterBitmap != null) {
					monsterBitmap.recycle();
					monsterBitmap = null;
				}
				break;
			case "ui2_status":
			case "ui2_status_zukan":
			case "ui2_status_rireki":
			case "ui2_status_comm":
			case "ui2_status_image":
				code = statusData
						.loadJson(getAbsoluteUrl2("/api/status.php"));
				resetBitmap(1);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ statusData.playerImg);
				break;
			case "ui2_status_toolbox":
				code = toolboxData.loadJson(getAbsoluteUrl2("/api/toolbox.php"));
				break;
			case "ui2_friend_status_toolbox":
				code = toolboxData.loadJson(getAbsoluteUrl("/api/toolbox.php?fcid="
						+ fcid));
				break;
			case "ui2_monster_status":
			case "ui2_monster_image":
				if (monsterId != 0) {
					String url = "/api/monster.php?id=" + monsterId;
					// An empty fcid asks for the user's own monster by customer id. Any other fcid
					// asks for that friend's monster.
					if (fcid.equals("")) {
						url += "&customerid=" + userData.customerId;
					} else {
						url += "&fcid=" + fcid;
					}
					code = monsterData.loadJson(getAbsoluteUrl(url));
					resetBitmap(2);
					monsterBitmap = Util.getImageBitmap("http://game.example"
							+ monsterData.monsterImg);
				}
				break;
			case "ui2_friend_status":
			case "ui2_friend_status_zukan":
			case "ui2_friend_status_rireki":
			case "ui2_friend_status_comm":
			case "ui2_friend_status_image":
				code = friendStatusData.loadJson(getAbsoluteUrl("/api/friend_status.php?fcid="
						+ fcid));
				resetBitmap(1);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ friendStatusData.playerImg);
				break;
			case "ui2_gun_status":
				// The mode is "self" only when the requested gun is the one in uiData.
				String type = gunId == uiData.gunId ? "self" : "other";
				code = gunStatusData
						.loadJson(getAbsoluteUrl2("/api/gun_status.php?gun_id=" + gunId + "&mode=" + type));
				resetBitmap(3);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ gunStatusData.gunImg);
				break;
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Code 1 shows the retry dialog and code 2 the timeout dialog. Codes 3 and 4 store
	 * menuLayoutNext as the current layout and return before changeMypageLayout and hideLoading2.
	 * Any other code switches the layout.
	 */
	private void loadMypageJsonPost(Integer code) {

		if (code == 1) {
			showDialogRetry();
			return;
		}
		if (code == 2) {
			showDialogTimeOut();
			return;
		}

		if (code == 3) {
			if (voiceCheck) {
				// nextInt(3) + 1 gives 1 to 3. For example, navCharId 5 with rnd 2 plays
				// "/voice1/5/2002.m4a".
				int rnd = new Random(System.currentTimeMillis()).nextInt(3) + 1;
				if (sound != null) {
					String sFile = "/voice1/" + userData.navCharId
							+ "/200" + rnd + ".m4a";
					sound.startVoice2(sFile);
				}
			}
			menuLayout = menuLayoutNext;

			showDialogLvUp();

			return;
		} else if (code == 4) {
			menuLayout = menuLayoutNext;
			showDialogLvDown();
			return;
		}

		changeMypageLayout(menuLayoutNext);
		startAnimation("linearLayoutMypage", showWebViewSet);

		// With the background setting off, the video surface is hidden and the static image is
		// shown. With it on, the looping mypage video is played.
		if (!mypageBgCheck) {
			if (surfaceView != null) {
				surfaceView.setVisibility(View.GONE);
			}
			removeImage("imageViewMainBackground");
			setVisibility("imageViewMainBackground", View.VISIBLE);
		} else {
			video2Next = "video_mypage_bg.mp4";
			video1 = "video_mypage_bg";
			bgImageNext = "";
			setLooping = true;
			setMainBgVideo();
		}

		hideLoading2();

		int voice = showTicker();
		if (sound != null) {
			sound.startVoiceAsync("voice=" + voice + "&dirIndex=1");
		}
	}

	/**
	 * 1 opens battle at bootActivityUrl, 2 training, 3 talk. 0 and unknown values open nothing,
	 * but the loading overlay is hidden in every case.
	 */
	private void bootActivityPost() {
		switch (bootActivity) {
		case 0:
			break;
		case 1:
			showBattle(bootActivityUrl);
			break;
		case 2:
			showTraining();
			break;
		case 3:
			showTalk2();
			break;
		}
		hideLoading2();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// ステータス
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickChangeStatus(View view) {
		// Any running alpha animation on the navigation view is stopped before the screen changes.
		if (scrollNavView.getVisibility() == View.VISIBLE) {
			stopAlpha();
		}
		switch (view.getId()) {

		case R.id.linearLayoutMenuToolbox:
		case R.id.textViewStatusToolbox:
			startSe("se65");
			menuLayoutNext = "ui2_status_toolbox";
			// Cases that load data return here. The layout switch then happens in
			// loadMypageJsonPost once the JSON arrives. Cases that break switch at once and reuse
			// data loaded for their parent layout.
			loadMypageJson();
			return;
		case R.id.imageViewMypagePlayer:
		case R.id.textViewStatusStatus:
		case R.id.imageViewStatusPlayerL:
			// saveConfig2 is called only on the first tap, while the matching *Taped flag is still
			// false.
			if (!statusTaped) {
				saveConfig2(2);
			}
			startSe("se77");
			menuLayoutNext = "ui2_status";
			loadMypageJson();
			return;
		case R.id.imageViewStatusPlayer:
			startSe11();
			if (!avatarTaped) {
				saveConfig2(9);
			}
			menuLayoutNext = "ui2_status_image";
			break;

		case R.id.imageViewMonsterMonsterL:
			// With no monster set, a web page opens instead of the monster status layout.
			if (monsterId == 0) {
				onClickWeb("/member/default_monster.php");
				return;
			}
			startSe("se68");
			menuLayoutNext = "ui2_monster_status";
			loadMypageJson();
			return;
		case R.id.imageViewMonsterMonster:
			startSe11();
			menuLayoutNext = "ui2_monster_image";
			break;
		case R.id.imageViewGunStatusL:
		case R.id.textViewGunStatusStatus:
			startSe11();
			menuLayoutNext = "ui2_gun_status";
			break;
		case R.id.imageViewGunStatus:
			startSe11();
			menuLayoutNext = "ui2_gun_status_image";
			break;
		case R.id.textViewStatusComm:
			startSe11();
			menuLayoutNext = "ui2_status_comm";
			break;
		case R.id.textViewStatusRireki:
			if (!rirekiTaped) {
				saveConfig2(11);
				// The first tap also hides the arrow hint that points at this tab.
				if (imageViewRirekiTapArrow != null)
					imageViewRirekiTapArrow.setVisibility(View.GONE);
			}
			startSe("se95");
			menuLayoutNext = "ui2_status_rireki";
			break;
		case R.id.textViewStatusZukan:
			if (!zukanTaped) {
				saveConfig2(10);
				if (imageViewZukanTapArrow != null)
					imageViewZukanTapArrow.setVisibility(View.GONE);
			}
			startSe("se93");
			menuLayoutNext = "ui2_status_zukan";
			break;
		case R.id.imageViewStatusFriendL:
		case R.id.textViewStatusFriendStatus:
			startSe("se77");
			menuLayoutNext = "ui2_friend_status";
			loadMypageJson();
			return;
		case R.id.imageViewStatusFriend:
			startSe11();
			menuLayoutNext = "ui2_friend_status_image";
			break;
		case R.id.textViewStatusFriendComm:
			startSe11();
			menuLayoutNext = "ui2_friend_status_comm";
			break;
		case R.id.textViewStatusFriendRireki:
			startSe("se95");
			menuLayoutNext = "ui2_friend_status_rireki";
			break;
		case R.id.textViewStatusFriendZukan:
			startSe("se93");
			menuLayoutNext = "ui2_friend_status_zukan";
			break;

		case R.id.textViewStatusFriendToolbox:
			startSe("se65");
			menuLayoutNext = "ui2_friend_status_toolbox";
			loadMypageJson();
			return;
		case R.id.textViewGunStatusBbs:
			startSe11();
			menuLayoutNext = "ui2_gun_status_bbs";
			break;
		case R.id.textViewGunStatusEtc:
			startSe11();
			menuLayoutNext = "ui2_gun_status_etc";
			break;

		}
		// An id not listed above still lands here and re-applies the unchanged menuLayoutNext.
		changeMypageLayout(menuLayoutNext);
	}

	public void onClickChangeStatusBottom(View view) {
		startSe11();
		// currentUrl is pushed as the back target before it is overwritten below. When backView is
		// set, the push is skipped once and the flag is cleared, so it covers a single tab change.
		if (!backView) {
			setBackUrl(false, currentUrl);
		} else {
			backView = false;
		}
		// All panels are hidden and all tab images reset first, so exactly one tab shows as
		// selected afterwards.
		resetStatusBottom();
		resetStatusTabImage();
		switch (view.getId()) {
		case R.id.textViewChangeStatusBasic:
			((ImageView) view)
					.setImageResource(getId("ui2_status_b_tab1_selected",
							"drawable"));
			setVisibility("linearLayoutStatusBasic", View.VISIBLE);
			// The basic tab uses the bare native URL. The other tabs add a suffix, e.g.
			// getNativeUrl(menuLayoutNext) + "/equip".
			currentUrl = getNativeUrl(menuLayoutNext);
			break;
		case R.id.textViewChangeStatusEquip:
			((ImageView) view)
					.setImageResource(getId("ui2_status_b_tab2_selected",
							"drawable"));
			setVisibility("linearLayoutStatusEquip", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/equip";
			break;
		case R.id.textViewChangeStatusPR:
			((ImageView) view)
					.setImageResource(getId("ui2_status_b_tab3_selected",
							"drawable"));
			setVisibility("linearLayoutStatusPR", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/pr";
			break;
		}
	}

	public void onClickChangeGunStatusBottom(View view) {
		startSe11();
		if (!backView) {
			setBackUrl(false, currentUrl);
		} else {
			backView = false;
		}
		resetGunStatusBottom();
		resetGunStatusTabImage();
		switch (view.getId()) {
		// Each gun tab exists in two rows (the ids ending in 2). Both copies are highlighted
		// together so the rows stay in step.
		case R.id.ImageViewChangeGunStatusExp:
		case R.id.ImageViewChangeGunStatusExp2:
			this.setImageResource("ImageViewChangeGunStatusExp",
					"ui2_gun_status_b_tab1_selected");
			this.setImageResource("ImageViewChangeGunStatusExp2",
					"ui2_gun_status_b_tab1_selected");
			setVisibility("textViewGunStatusStateExp", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext);
			break;
		case R.id.ImageViewChangeGunStatusJoin:
		case R.id.ImageViewChangeGunStatusJoin2:
			this.setImageResource("ImageViewChangeGunStatusJoin",
					"ui2_gun_status_b_tab2_selected");
			this.setImageResource("ImageViewChangeGunStatusJoin2",
					"ui2_gun_status_b_tab2_selected");
			setVisibility("textViewGunStatusStateJoin", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/join";
			break;
		case R.id.ImageViewChangeGunStatusEvent:
		case R.id.ImageViewChangeGunStatusEvent2:
			this.setImageResource("ImageViewChangeGunStatusEvent",
					"ui2_gun_status_b_tab3_selected");
			this.setImageResource("ImageViewChangeGunStatusEvent2",
					"ui2_gun_status_b_tab3_selected");
			setVisibility("textViewGunStatusEvent", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/event";
			break;
		case R.id.ImageViewChangeGunStatusCapture:
		case R.id.ImageViewChangeGunStatusCapture2:
			this.setImageResource("ImageViewChangeGunStatusCapture",
					"ui2_gun_status_b_tab4_selected");
			this.setImageResource("ImageViewChangeGunStatusCapture2",
					"ui2_gun_status_b_tab4_selected");
			setVisibility("textViewGunStatusCapture", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/capture";
			break;
		case R.id.imageViewChangeGunStatusRanking:
		case R.id.imageViewChangeGunStatusRanking2:
			this.setImageResource("imageViewChangeGunStatusRanking",
					"ui2_gun_status_b_tab5_selected");
			this.setImageResource("imageViewChangeGunStatusRanking2",
					"ui2_gun_status_b_tab5_selected");
			// The ranking tab shows its own panel and leaves linearLayoutGunStatusBottomTab
			// hidden, unlike the other four tabs.
			setVisibility("linearLayoutGunStatusRanking", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/ranking";
			break;

		}
		// A tap on the second row also scrolls the page back to the top.
		switch (view.getId()) {
		case R.id.ImageViewChangeGunStatusExp2:
		case R.id.ImageViewChangeGunStatusJoin2:
		case R.id.ImageViewChangeGunStatusEvent2:
		case R.id.ImageViewChangeGunStatusCapture2:
		case R.id.imageViewChangeGunStatusRanking2:
			ScrollView scrollView = (ScrollView) getView("scrollView");
			if (scrollView != null)
				scrollView.smoothScrollTo(0, 0);
			break;
		}
	}

	private void resetStatusBottom() {
		setVisibility("linearLayoutStatusBasic", View.GONE);
		setVisibility("linearLayoutStatusEquip", View.GONE);
		setVisibility("linearLayoutStatusPR", View.GONE);
	}

	private void resetGunStatusBottom() {
		setVisibility("textViewGunStatusStateExp", View.GONE);
		setVisibility("textViewGunStatusStateJoin", View.GONE);
		setVisibility("textViewGunStatusEvent", View.GONE);
		setVisibility("textViewGunStatusCapture", View.GONE);
		setVisibility("linearLayoutGunStatusRanking", View.GONE);
		setVisibility("linearLayoutGunStatusBottomTab", View.GONE);
	}

	private void resetStatusTabImage() {
		this.setImageResource("textViewChangeStatusBasic",
				"ui2_status_b_tab1");
		this.setImageResource("textViewChangeStatusEquip",
				"ui2_status_b_tab2");
		this.setImageResource("textViewChangeStatusPR",
				"ui2_status_b_tab3");
		// The graph tab has no case in onClickChangeStatusBottom, but it is still reset here.
		this.setImageResource("textViewChangeStatusGraph",
				"ui2_status_b_tab4");
	}

	private void resetGunStatusTabImage() {
		this.setImageResource("ImageViewChangeGunStatusExp",
				"ui2_gun_status_b_tab1");
		this.setImageResource("ImageViewChangeGunStatusJoin",
				"ui2_gun_status_b_tab2");
		this.setImageResource("ImageViewChangeGunStatusEvent",
				"ui2_gun_status_b_tab3");
		this.setImageResource("ImageViewChangeGunStatusCapture",
				"ui2_gun_status_b_tab4");
		this.setImageResource("imageViewChangeGunStatusRanking",
				"ui2_gun_status_b_tab5");
		// Both graph tabs are reset here even though onClickChangeGunStatusBottom has no case for
		// them.
		this.setImageResource("imageViewChangeGunStatusGraph",
				"ui2_gun_status_b_tab6");
		this.setImageResource("ImageViewChangeGunStatusExp2",
				"ui2_gun_status_b_tab1");
		this.setImageResource("ImageViewChangeGunStatusJoin2",
				"ui2_gun_status_b_tab2");
		this.setImageResource("ImageViewChangeGunStatusEvent2",
				"ui2_gun_status_b_tab3");
		this.setImageResource("ImageViewChangeGunStatusCapture2",
				"ui2_gun_status_b_tab4");
		this.setImageResource("imageViewChangeGunStatusRanking2",
				"ui2_gun_status_b_tab5");
		this.setImageResource("imageViewChangeGunStatusGraph2",
				"ui2_gun_status_b_tab6");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// ツールボックス
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	public void onClickChangeToolbox(View view) {
		startSe11();
		// The back URL is recorded here as in onClickChangeStatusBottom, before currentUrl
		// changes.
		if (!backView) {
			setBackUrl(false, currentUrl);
		} else {
			backView = false;
		}
		resetToolbox();
		switch (view.getId()) {
		case R.id.textViewToolbox1:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab1_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox1", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/basic";
			break;
		case R.id.textViewToolbox2:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab2_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox2", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/collect";
			break;
		case R.id.textViewToolbox3:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab3_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox3", View.VISIBLE);
			// Tab 3 uses the bare native URL. The other toolbox tabs add a suffix.
			currentUrl = getNativeUrl(menuLayoutNext);
			break;
		case R.id.textViewToolbox4:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab4_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox4", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/action";
			break;
		case R.id.textViewToolbox5:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab5_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox5", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/present";
			break;
		}
	}

}
