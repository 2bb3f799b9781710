package jp.peldavio.nora;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Util;
import jp.peldavio.data.FriendStatusData;
import jp.peldavio.data.GunStatusData;
import jp.peldavio.data.StatusData;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;

public class UI2MainActivity extends BaseActivity implements
		View.OnTouchListener, View.OnLongClickListener,
		MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback,
		ExInterface, Core2.CoreInterface {

	private boolean zukanTaped = false;
	private boolean rirekiTaped = false;
	private boolean avatarTaped = false;

	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;
	private boolean setOverlayView2 = false;

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static float scale;

	private Context context;
	private UI2UserData userData;
	private UI2UiData uiData;
	private StatusData statusData;
	private Bitmap playerBitmap;
	/**
	 * The six plate bitmaps are shared by the own-status and friend-status loads, and hold
	 * whatever the last load fetched.
	 */
	private Bitmap plateBitmap1,plateBitmap2,plateBitmap3,plateBitmap4,plateBitmap5,plateBitmap6;

	private FriendStatusData friendStatusData;
	private GunStatusData gunStatusData;
	private int gunId = 0;

	private String tabView = null;
	private String radarChartUrlBase = "/api/radar_chart.php";
	private String radarChartUrl = "";

	private String fcid = "";

	private int displayWidth;

	// ツールボックス画面：初期化
	private void resetToolbox(){
		// Hides all five panels and restores every tab to its base image.
		setVisibility("linearLayoutToolbox1",View.GONE);
		setVisibility("linearLayoutToolbox2",View.GONE);
		setVisibility("linearLayoutToolbox3",View.GONE);
		setVisibility("linearLayoutToolbox4",View.GONE);
		setVisibility("linearLayoutToolbox5",View.GONE);
		setImageResource("textViewToolbox1","ui2_toolbox_tab1");
		setImageResource("textViewToolbox2","ui2_toolbox_tab2");
		setImageResource("textViewToolbox3","ui2_toolbox_tab3");
		setImageResource("textViewToolbox4","ui2_toolbox_tab4");
		setImageResource("textViewToolbox5","ui2_toolbox_tab5");
	}

	// マイページ画面：ステータス画面２枚分の縦、横へ変更
	private void setStatusImageL(String id,Bitmap b){
		ImageView v1 = (ImageView) getView(id);
		if (v1 != null) {
			// The width is the display width less 6 dp rounded to whole pixels. For example, scale
			// 2.0 removes 12 px.
			resizeStatusView(v1,displayWidth - (int) (scale * 6.0f + 0.5f),0);
			v1.setImageDrawable(null);
			v1.setImageBitmap(b);
		}
	}

	// マイページ画面：ステータス画像の表示サイズへ変更(縦横比 230:260)
	private void resizeStatusView(final View v,final int size_x,final int type){
		float w = (float)size_x;
		// Height follows the 230:260 ratio and is truncated. For example, size_x 460 gives 460 /
		// 230 * 260 = 520.
		float x = w / 230.0f;
		float y = x * 260.0f;
		int size_y = (int)y;
		/* 0:LinearLayout それ以外:RelativeLayout */
		if(type == 0){
			// The params class must match the parent layout of v. Type 0 means a LinearLayout
			// parent, and any other value a RelativeLayout parent.
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(size_x, size_y);
			v.setLayoutParams(params1);
		}else{
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(size_x, size_y);
			v.setLayoutParams(params1);
		}
	}

	// マイページ画面：表示位置へ変更
	private void resizeMypageView1(final View v,final int size_x,final int size_y,final int rule1,final int rule2){
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(size_x, size_y);
		// A rule of 0 means none. RelativeLayout.LEFT_OF is itself 0, so that rule cannot be
		// passed here.
		if (rule1 != 0)
			params1.addRule(rule1);
		if (rule2 != 0)
			params1.addRule(rule2);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更
	private void resizeMypageView2(final View v,final int size_x,final int size_y,final int margin,final float weight){
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(size_x, size_y);
		// Zero weight and zero margin keep the defaults, and the margin applies to the left and
		// right only.
		if (weight != 0)
			params1.weight = weight;
		if (margin != 0)
			params1.setMargins(margin, 0, margin, 0);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更
	private void resizeMypageView3(View v, final int size_x, final int size_y, final int marginTop, final int marginRight) {
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(size_x, size_y);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params1.setMargins(0, marginTop, marginRight, 0);
		// A marginTop of 0 centers the view vertically instead of placing it from the top.
		if(marginTop == 0)params1.addRule(RelativeLayout.CENTER_VERTICAL);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更(RelativeLayout)
	private void resizeMypageView4(View v, final int marginTop) {
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, marginTop, 0, 0);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更(LinearLayout)
	private void resizeMypageView5(View v, final int marginTop,final int marginBottom) {
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, marginTop,0, marginBottom);
		v.setLayoutParams(params1);
	}

	// マイページ画面：自分のステータス画面の設定
	private void setStatus(){
		// Any RuntimeException, such as from a null statusData or userData, ends the remaining
		// steps here. Views set before it keep what they were given.
		try{
			// 気合ゲージ
			setProgress("progressBar05",statusData.kiai);
			// The gauge text assumes a maximum of 20.
			setText("textViewStatusKiai",statusData.kiai+" / 20");
			// 各項目
			setText("textViewStatusGun",Html.fromHtml(statusData.gun));
			setText("textViewStatusChar",Html.fromHtml(statusData.character));
			setText("textViewStatusParam",Html.fromHtml(statusData.param));
			setText("textViewStatusState",Html.fromHtml(statusData.state));
			setText("textViewStatusTitle",Html.fromHtml(statusData.title));
			setText("textViewStatusGold",Html.fromHtml(statusData.gold));
			setText("textViewStatusPoint",Html.fromHtml(statusData.point));
			setText("textViewStatusEquip",Html.fromHtml(statusData.equip));
			setText("textViewStatusOption",Html.fromHtml(statusData.option));
			setText("textViewStatusComment",Html.fromHtml(statusData.comment));
			setText("textViewStatusIntro",Html.fromHtml(statusData.intro));
			setText("textViewStatusHobby",Html.fromHtml(statusData.hobby));
			setMovementMethod("textViewStatusGun");
			setMovementMethod("textViewStatusChar");
			setMovementMethod("textViewStatusParam");
			setMovementMethod("textViewStatusState");
			setMovementMethod("textViewStatusTitle");
			setMovementMethod("textViewStatusGold");
			setMovementMethod("textViewStatusPoint");
			setMovementMethod("textViewStatusEquip");
			setMovementMethod("textViewStatusOption");
			setMovementMethod("textViewStatusComment");
			setMovementMethod("textViewStatusIntro");
			setMovementMethod("textViewStatusHobby");
			// ステータス画像
			ImageView v1 = ((ImageView) getView("imageViewStatusPlayer"));
			if (v1 != null) {
				// Half the display width less 8 dp rounded to pixels, for two images side by side.
				// For example, width 1080 at scale 3.0 gives (1080 - 24) / 2 = 528, and
				// resizeStatusView then makes the height 596.
				int plateWidth = (displayWidth - (int) (scale * 8.0f + 0.5f)) / 2;
				resizeStatusView(v1,plateWidth,1);
				v1.setImageBitmap(null);
				v1.setImageBitmap(playerBitmap);
				if(!avatarTaped){
					resizeStatusView(getView("textViewStatusAvatarTap"),plateWidth,1);
					setVisibility("textViewStatusAvatarTap",View.VISIBLE);
				}
			}
			/** 図鑑・履歴のタップ誘導矢印の表示 */
			if (!zukanTaped || !rirekiTaped) {
				// This block runs only while at least one of the two views is still untapped, and
				// the arrow of an already tapped view is hidden. The arrow fields start null and
				// are dereferenced right after this call, so the call has to come first.
				setOverlayView2();
				if (zukanTaped) {
					imageViewZukanTapArrow.setVisibility(View.GONE);
				} else {
					imageViewZukanTapArrow.setVisibility(View.VISIBLE);
				}
				if (rirekiTaped) {
					imageViewRirekiTapArrow.setVisibility(View.GONE);
				} else {
					imageViewRirekiTapArrow.setVisibility(View.VISIBLE);
				}
				startAlpha2();
			}
			// The id is joined with "&", not "?". Own status is keyed by customerId, while the
			// friend and gun screens use fcid.
			radarChartUrl = getAbsoluteUrl(radarChartUrlBase) + "&customerid="+userData.customerId;
			/** スクロールタッチ登録 */
			setOnTouchListener("scrollView");
			setOnLongClickListener("imageViewBanner1");
			setOnLongClickListener("imageViewBanner2");
			setOnLongClickListener("imageViewBanner3");
			setOnLongClickListener("imageViewBanner4");
			setImageResource("imageViewStatusButton6","ui2_f_status_button6_" + statusData.jyusyouImgNum);
			// Only "equip" and "pr" switch the lower tab. Null or any other value keeps the
			// default.
			if(tabView != null){
				if(tabView.equals("equip")){
					onClickChangeStatusBottom(getView("textViewChangeStatusEquip"));
				}else
				if(tabView.equals("pr")){
					onClickChangeStatusBottom(getView("textViewChangeStatusPR"));
				}
			}
			// プレートの高さは表示幅に対して 852:80
			double width = (double)displayWidth;
			// For example, a display width of 1080 gives 1080 / 852 * 80 = 101.4, truncated to 101
			// px.
			int height = (int)( width / 852.0 * 80.0 );
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params1.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate1",params1);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params2.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate2",params2);
			loadPlate();
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// プレート画像削除
	private void deleteBitmapPlate(){
		// Covers all six slots whether they hold own or friend plates, since both loads share
		// them.
		Util.deleteBitmap(plateBitmap1);
		Util.deleteBitmap(plateBitmap2);
		Util.deleteBitmap(plateBitmap3);
		Util.deleteBitmap(plateBitmap4);
		Util.deleteBitmap(plateBitmap5);
		Util.deleteBitmap(plateBitmap6);
	}

	// プレート画像をダウンロード
	private void loadBitmapPlate(){
		try{
			if(statusData != null){
				// Each download runs only for a non-empty path. An empty path leaves that slot's
				// bitmap as it was. A null path throws, is caught below, and skips the remaining
				// slots.
				if(!statusData.plate1Img.equals(""))plateBitmap1 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate1Img));
				if(!statusData.plate2Img.equals(""))plateBitmap2 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate2Img));
				if(!statusData.plate3Img.equals(""))plateBitmap3 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate3Img));
				if(!statusData.plate4Img.equals(""))plateBitmap4 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate4Img));
				if(!statusData.plate5Img.equals(""))plateBitmap5 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate5Img));
				if(!statusData.plate6Img.equals(""))plateBitmap6 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate6Img));
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// プレート画像を表示
	private void setBitmapPlate(){
		try{
			if(statusData != null){
				// Uses the same empty checks as the download, so a slot that was not fetched keeps
				// its current image.
				if(!statusData.plate1Img.equals(""))setImageBitmap("imageViewStatusPlate1",plateBitmap1);
				if(!statusData.plate2Img.equals(""))setImageBitmap("imageViewStatusPlate2",plateBitmap2);
				if(!statusData.plate3Img.equals(""))setImageBitmap("imageViewStatusPlate3",plateBitmap3);
				if(!statusData.plate4Img.equals(""))setImageBitmap("imageViewStatusPlate4",plateBitmap4);
				if(!statusData.plate5Img.equals(""))setImageBitmap("imageViewStatusPlate5",plateBitmap5);
				if(!statusData.plate6Img.equals(""))setImageBitmap("imageViewStatusPlate6",plateBitmap6);
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// プレート画像をダウンロード(非同期タスク)
	private void loadPlate(){
		try{
			// If the pool rejects the task, the plates are not loaded and the rest of the screen
			// stays as already set.
			new loadPlateAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}catch(final RejectedExecutionException e){
			e.printStackTrace();
		}
	}

	// 友達のステータス画面の設定
	private void setFriendStatus(){
		// Only the text fields depend on friendStatusData. The image, radar URL and plates below
		// still run when it is null.
		try{
			// 各項目
			if(friendStatusData != null){
				setText("textViewStatusGun",Html.fromHtml(friendStatusData.gun));
				setText("textViewStatusChar",Html.fromHtml(friendStatusData.character));
				setText("textViewStatusParam",Html.fromHtml(friendStatusData.param));
				setText("textViewStatusState",Html.fromHtml(friendStatusData.state));
				setText("textViewStatusTitle",Html.fromHtml(friendStatusData.title));
				setText("textViewStatusPoint",Html.fromHtml(friendStatusData.point));
				setText("textViewStatusEquip",Html.fromHtml(friendStatusData.equip));
				setText("textViewStatusOption",Html.fromHtml(friendStatusData.option));
				setText("textViewStatusComment",Html.fromHtml(friendStatusData.comment));
				setText("textViewStatusIntro",Html.fromHtml(friendStatusData.intro));
				setText("textViewStatusHobby",Html.fromHtml(friendStatusData.hobby));
				setText("textViewStatusSetting",Html.fromHtml(friendStatusData.setting));
				setMovementMethod("textViewStatusGun");
				setMovementMethod("textViewStatusChar");
				setMovementMethod("textViewStatusParam");
				setMovementMethod("textViewStatusState");
				setMovementMethod("textViewStatusTitle");
				setMovementMethod("textViewStatusPoint");
				setMovementMethod("textViewStatusEquip");
				setMovementMethod("textViewStatusOption");
				setMovementMethod("textViewStatusComment");
				setMovementMethod("textViewStatusIntro");
				setMovementMethod("textViewStatusHobby");
				setMovementMethod("textViewStatusSetting");
			}
			// ステータス画像
			ImageView v1 = (ImageView) getView("imageViewStatusFriend");
			if (v1 != null) {
				int plateWidth = (displayWidth - (int) (scale * 8.0f + 0.5f)) / 2;
				resizeStatusView(v1,plateWidth,0);
				v1.setImageBitmap(null);
				v1.setImageBitmap(playerBitmap);
			}
			radarChartUrl = getAbsoluteUrl(radarChartUrlBase) + "&fcid="+fcid;
			/** スクロールタッチ登録 */
			setOnTouchListener("scrollView");
			setOnLongClickListener("imageViewBanner1");
			setOnLongClickListener("imageViewBanner2");
			setOnLongClickListener("imageViewBanner3");
			setOnLongClickListener("imageViewBanner4");
			if(tabView != null){
				if(tabView.equals("equip")){
					onClickChangeStatusBottom(getView("textViewChangeStatusEquip"));
				}else
				if(tabView.equals("pr")){
					onClickChangeStatusBottom(getView("textViewChangeStatusPR"));
				}
			}

			// プレートの高さは表示幅に対して 852:80
			double width = (double)displayWidth;
			int height = (int)( width / 852.0 * 80.0 );
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params1.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate1",params1);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params2.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate2",params2);
			/** プレートの設定 */
			loadFriendPlate();
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// 友達プレート画像をダウンロード
	private void loadBitmapPlateFriend(){
		try{
			if(friendStatusData != null){
				if(!friendStatusData.plate1Img.equals(""))plateBitmap1 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate1Img));
				if(!friendStatusData.plate2Img.equals(""))plateBitmap2 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate2Img));
				if(!friendStatusData.plate3Img.equals(""))plateBitmap3 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate3Img));
				if(!friendStatusData.plate4Img.equals(""))plateBitmap4 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate4Img));
				if(!friendStatusData.plate5Img.equals(""))plateBitmap5 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate5Img));
				if(!friendStatusData.plate6Img.equals(""))plateBitmap6 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate6Img));
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// 友達プレート画像を表示
	private void setBitmapPlateFriend(){
		try{
			if(friendStatusData != null){
				if(!friendStatusData.plate1Img.equals(""))setImageBitmap("imageViewStatusPlate1",plateBitmap1);
				if(!friendStatusData.plate2Img.equals(""))setImageBitmap("imageViewStatusPlate2",plateBitmap2);
				if(!friendStatusData.plate3Img.equals(""))setImageBitmap("imageViewStatusPlate3",plateBitmap3);
				if(!friendStatusData.plate4Img.equals(""))setImageBitmap("imageViewStatusPlate4",plateBitmap4);
				if(!friendStatusData.plate5Img.equals(""))setImageBitmap("imageViewStatusPlate5",plateBitmap5);
				if(!friendStatusData.plate6Img.equals(""))setImageBitmap("imageViewStatusPlate6",plateBitmap6);
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// 友達プレート画像をダウンロード(非同期タスク)
	private void loadFriendPlate(){
		try{
			new loadFriendPlateAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}catch(final RejectedExecutionException e){
			e.printStackTrace();
		}
	}

	// gunステータス画面の設定
	private void setGunStatus(){
		// 各項目
		ProgressBar bar = (ProgressBar) getView("progressBar06");
		// Unlike the own and friend screens, this method has no catch, so a null gunStatusData or
		// uiData throws to the caller.
		if (bar != null) {
			bar.setProgress(gunStatusData.gunBossHp);
		}
		setText("textViewGunStatusInfo",Html.fromHtml(gunStatusData.info));
		setText("textViewGunStatusMember",Html.fromHtml(gunStatusData.member));
		setText("textViewGunStatusStateExp",Html.fromHtml(gunStatusData.exp));
		setText("textViewGunStatusStateJoin",Html.fromHtml(gunStatusData.join));
		setText("textViewGunStatusEvent",Html.fromHtml(gunStatusData.event));
		setText("textViewGunStatusGold",Html.fromHtml(gunStatusData.gold));
		setText("textViewGunStatusCapture",Html.fromHtml(gunStatusData.capture));
		setText("textViewGunStatusGunBattle",Html.fromHtml(gunStatusData.gunBattle));
		setText("textViewGunStatusGunBossBattle",Html.fromHtml(gunStatusData.gunBossBattle));
		setMovementMethod("textViewGunStatusInfo");
		setMovementMethod("textViewGunStatusMember");
		setMovementMethod("textViewGunStatusStateJoin");
		setMovementMethod("textViewGunStatusEvent");
		setMovementMethod("textViewGunStatusGold");
		setMovementMethod("textViewGunStatusCapture");
		setMovementMethod("textViewGunStatusGunBattle");
		setMovementMethod("textViewGunStatusGunBossBattle");
		// For the user's own gun, textViewGunStatusNyuudan is hidden. Otherwise the two capture
		// tabs are made unclickable.
		if(gunId == uiData.gunId){
			setVisibility("textViewGunStatusNyuudan",View.GONE);
		}else{
			setClickable("ImageViewChangeGunStatusCapture",false);
			setClickable("ImageViewChangeGunStatusCapture2",false);
		}
		// ステータス画像
		ImageView v1 = (ImageView) getView("imageViewGunStatus");
		if (v1 != null) {
			resizeStatusView(v1,(displayWidth - (int) (scale * 8.0f + 0.5f)) / 2,0);
			v1.setImageBitmap(null);
			v1.setImageBitmap(playerBitmap);
		}
		radarChartUrl = getAbsoluteUrl(radarChartUrlBase) + "&fcid="+fcid;
		/** スクロールタッチ登録 */
		setOnTouchListener("scrollView");
		// The recognised tabs are "join", "event", "capture" and "ranking". Anything else keeps
		// the default.
		if(tabView != null){
			if(tabView.equals("join")){
				onClickChangeGunStatusBottom(getView("ImageViewChangeGunStatusJoin"));
			}else if(tabView.equals("event")){
				onClickChangeGunStatusBottom(getView("ImageViewChangeGunStatusEvent"));
			}else if(tabView.equals("capture")){
				onClickChangeGunStatusBottom(getView("ImageViewChangeGunStatusCapture"));
			}else if(tabView.equals("ranking")){
				onClickChangeGunStatusBottom(getView("imageViewChangeGunStatusRanking"));
			}
		}
	}

}
