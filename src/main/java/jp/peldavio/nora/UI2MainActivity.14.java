package jp.peldavio.nora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Reward;
import jp.peldavio.common.Util;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;
import jp.peldavio.online.ContentsViewer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

	private int configLang;
	private Context context;

	private int displayWidth;

	private Reward reward;
	private UI2UiData uiData;
	private UI2UserData userData;

	private TextView textViewTapPop= null;
	private LinearLayout linearLayoutTapPop = null;
	private LinearLayout.LayoutParams tapPopParams = null;

	private ContentsViewer viewer;
	private Core2 core;

	@Override
	public boolean onLongClick(View v) {
		if (v == null) {
			return false;
		}

		boolean result = false;
		int popHeight = Util.dipToPx(getApplicationContext(), 20);
		int popTop = Util.dipToPx(getApplicationContext(), 26);
		int tapX = v.getLeft();
		int tapW = v.getWidth();
		int popW = textViewTapPop.getWidth();
		int viewId = v.getId();
		switch (viewId) {
			case R.id.textViewKizuna:
				tapPopParams.setMargins(tapX - popW - popHeight, popTop, 0, 0);
				textViewTapPop.setText(uiData.detailKizuna);
				tapShowWeb = false;
				result = true;
				break;
			case R.id.linearLayoutMenuTouroku:
			case R.id.imageViewBanner1:
				showAlert(getString("longtap_title1"), getString("longtap_message1"));
				return true;
			case R.id.linearLayoutMenuBuy:
			case R.id.imageViewBanner2:
				showAlert(getString("longtap_title2"), getString("longtap_message2"));
				return true;
			case R.id.imageViewBanner3:
				showAlert(getString("longtap_title3"), getString("longtap_message3"));
				return true;
			case R.id.imageViewBanner4:
				showAlert(getString("longtap_title4"), getString("longtap_message4"));
				return true;
			case R.id.linearLayoutMenuPlayList:
				showAlert(getString("longtap_title5"), getString("longtap_message5"));
				return true;
			case R.id.linearLayoutMenuMonsterSetting:
				showAlert(getString("longtap_title6"), getString("longtap_message6"));
				return true;
			case R.id.linearLayoutMenuUeki:
				showAlert(getString("longtap_title7"), getString("longtap_message7"));
				return true;
			case R.id.linearLayoutMenuToolbox:
				showAlert(getString("longtap_title8"), getString("longtap_message8"));
				return true;
			case R.id.linearLayoutMenuPlay:
				showAlert(getString("longtap_title9"), getString("longtap_message9"));
				return true;
			case R.id.linearLayoutMenuQuest:
				showAlert(getString("longtap_title10"), getString("longtap_message10"));
				return true;
			case R.id.linearLayoutMenuBattle:
				showAlert(getString("longtap_title11"), getString("longtap_message11"));
				return true;
			case R.id.linearLayoutMenuRanking:
				showAlert(getString("longtap_title12"), getString("longtap_message12"));
				return true;
			case R.id.linearLayoutMenuAction:
				showAlert(getString("longtap_title20"), getString("longtap_message20"));
				return true;
			case R.id.textViewGold:
				tapPopParams.setMargins(tapX - popW - popHeight, popTop, 0, 0);
				textViewTapPop.setText(uiData.detailGold);
				tapShowWeb = false;
				result = true;
				break;

			case R.id.textViewGunName:
				if (uiData.gunId == 0) {
					return true;
				}
				tapPopParams.setMargins(tapX + tapW, popTop, 0, 0);
				textViewTapPop.setText(uiData.gunName);
				tapShowWeb = false;
				result = true;
				break;

			case R.id.textViewName:
				tapPopParams.setMargins(tapX + tapW, popTop, 0, 0);
				textViewTapPop.setText(uiData.name);
				tapShowWeb = false;
				result = true;
				break;

			default:
				break;
		}
		if (result && longTap) {
			textViewTapPop.setLayoutParams(tapPopParams);
			linearLayoutTapPop.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	public void setWebViewTouch() {
		WebView webView = (WebView) getView("webViewMain");
		if (webView != null) {
			webView.setOnTouchListener(this);

			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					WebView.HitTestResult result = ((WebView) v).getHitTestResult();
					String tips = result.getExtra();
					if (tips != null && tips.contains("tips=")) {
						tips = tips.replaceAll(".*tips\\=", ""); //不要文字を削除

						URLCodec codec = new URLCodec();
						try {
							tips = codec.decode(tips, "Shift_JIS");
						} catch (UnsupportedEncodingException | DecoderException e) {
							e.printStackTrace();
						}

						String[] array = tips.split("-");
						String str1 = array[0];
						String str2 = array[1];

						showAlert(str1, str2);
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onUrlClick(TextView view, Uri uri) {
		String query = uri.toString();

		if (query.contains("page_view.php")) {
			checkPageView(query);
		} else if (query.contains("gun.php") && query.contains("native=on")) {
			String gid = Util.getClipString(query, "gun_id=([^&]+)&?");
			gunId = !gid.isEmpty() ? Integer.parseInt(gid) : 0;
			menuLayoutNext = "ui2_gun_status";
			showMypage();

		} else if (query.contains("friend_status.php")) {
			fcid = Util.getClipString(query, "fcid=([^&]+)&?");
			if (!fcid.isEmpty()) {
				menuLayoutNext = "ui2_friend_status";
				showView(2);
			}

		} else if (query.contains("monster_status.php")) {
			fcid = Util.getClipString(query, "fcid=([^&]+)&?");
			String mid = Util.getClipString(query, "\\?id=([^&]+)&?");
			monsterId = !mid.isEmpty() ? Integer.parseInt(mid) : 0;
			menuLayoutNext = "ui2_monster_status";
			showMypage();

		} else {
			onClickWeb(query);
		}
	}

	private MediaPlayer mediaPlayer = null;
	private boolean setLooping = true;
	private boolean tapShowWeb = true;
	private boolean longTap = false;

	private int monsterId = 0;
	private int gunId = 0;
	private String menuLayoutNext = "ui2_mypage";
	private String backUrl = null;
	private String fcid = "";
	private String video1 = "";

	private void resetMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void restartMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();

			try {
				mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + getId(video1, "raw")));
				mediaPlayer.setLooping(setLooping);
				mediaPlayer.prepareAsync();

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						try {
							mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						setMainBgImage();
						return false; //onCompletion メソッドを呼ぶ
					}
				});
			} catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer.reset();
			}
			mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + getId(video1, "raw")));
			mediaPlayer.setLooping(setLooping);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					try {
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					setMainBgImage();
					return false; //onCompletion メソッドを呼ぶ
				}
			});
		} catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		resetMediaPlayer();
	}

	private void showShareView() {
		FrameLayout root = (FrameLayout) getView("root");
		if (root != null) {
			getLayoutInflater().inflate(getId("share", "layout"), root);
		}
	}

	public void hiddenShareView(View v) {
		FrameLayout root = (FrameLayout) getView("root");
		if (root != null) {
			root.removeView(getView("relativeLayoutShare"));
		}
	}

	public void onClickShare(final View v) {
		String url = getString("store_url") + getString("package_name");
		String text = getString("appName") + "\n" + url;
		String uri = "";
		Intent intent = null;

		int id = v.getId();
		if (id == getId("imageViewShareTw", "id")) {
			if (isInstalled("com.twitter.android")) {
				uri = "twitter://post?message=" + text;
			} else {
				setText("textViewShareError", getString("share_error_tw"));
				return;
			}
		} else if (id == getId("imageViewShareFb", "id")) {
			if (isInstalled("com.facebook.katana")) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				intent.setPackage("com.facebook.katana");
			} else {
				setText("textViewShareError", getString("share_error_fb"));
				return;
			}
		} else {
			if (isInstalled("jp.naver.line.android")) {
				try {
					uri = "line://msg/text/" + URLEncoder.encode(text, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				setText("textViewShareError", getString("share_error_line"));
				return;
			}
		}
		setText("textViewShareError", "");
		try {
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			}
			startActivity(intent);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private boolean isInstalled(String uri) {
		PackageManager pm = getApplicationContext().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private void showBattle(String query) {
		stopVoice();
		try {
			Intent intent = new Intent(context, MonsterBattleActivity.class);
			final String settingUrl = "http://game.example/member/battle/data/battle" + userData.customerId + ".json";
			int isBoss = query.contains("boss=1") ? 1 : 0;
			int isFlash = query.contains("flash=1") ? 1 : 0;
			intent.putExtra("configLang", configLang);
			intent.putExtra("displayWidth", displayWidth);
			intent.putExtra("sessionId", userData.sessionId);
			intent.putExtra("customerId", userData.customerId);
			intent.putExtra("jsonUrl", settingUrl);
			intent.putExtra("mimic", 0);
			intent.putExtra("flash", isFlash);
			intent.putExtra("boss", isBoss);
			intent.putExtra("game", 4);
			startActivity(intent);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void showNavSelect() {
		startSe11();
		stopVoice();
		viewer.extraInt = userData.navCharId;
		viewer.startActivity(1);
	}

	private void showTraining() {
		stopVoice();
		viewer.extraString = "http://game.example/member/train/data/train" + userData.customerId + ".json";
		viewer.startActivity(2);
	}

	private void showVersus() {
		stopVoice();
		viewer.extraString = "http://game.example/member/versus/data/versus" + userData.customerId + ".json";
		viewer.startActivity(3);
	}

	private void showTalk1() {
		stopVoice();
		viewer.extraString = "http://game.example/member/talk/data/talk" + userData.customerId + ".json";
		viewer.startActivity(4);
	}

	private void showTalk2() {
		stopVoice();
		viewer.extraString = "http://game.example/member/talk2/data/talk" + userData.customerId + ".json";
		viewer.startActivity(5);
	}

	private void showUranai() {
		stopVoice();
		viewer.extraString = "http://game.example/api/uranai.php?PHPSESSID=" + userData.sessionId;
		viewer.startActivity(6);
	}

	private void showPrologue(int level) {
		stopVoice();
		viewer.extraInt = level;
		viewer.startActivity(7);
	}

	private void showTutorial() {
		stopVoice();
		viewer.extraString = uiData.name;
		viewer.startActivity(9);
	}

	private void showSceneVideo(String cid) {
		stopVoice();
		viewer.extraString = cid;
		viewer.startActivity(10);
	}

	private void showTetris() {
		viewer.startActivity(23);
	}

	private void showField() {
		viewer.startActivity(24);
	}

	private void showDungeon() {
		viewer.startActivity(25);
	}

	private void showSlot() {
		stopVoice();
		viewer.startActivity(12);
	}

	private void showPoker() {
		stopVoice();
		viewer.startActivity(13);
	}

	private void showBlackjack() {
		stopVoice();
		viewer.startActivity(14);
	}

	private void showInAppBilling(String sku) {
		stopVoice();
		showLoading2();
		viewer.extraString = sku;
		viewer.startActivity(18);
	}

	private void showBattleDeck() {
		stopVoice();
		viewer.startActivity(20);
	}

	private void showEnemyBook(String query) {
		stopVoice();
		String fcid = Util.getClipString(query, "fcid=([^&]+)&?");
		fcid = fcid.isEmpty() ? "0" : fcid;
		viewer.extraString = fcid;
		viewer.startActivity(21);
	}

	public void onClickShowWaitingroom(View v) {
		startSe11();
		String query = "gun_id=" + uiData.gunId;
		showWaitingroom(query);
	}

	private void showWaitingroom(String query) {
		stopVoice();
		String gid = Util.getClipString(query, "gun_id=([^&]+)&?");
		viewer.extraInt = !gid.isEmpty() ? Integer.parseInt(gid) : 0;
		viewer.startActivity(22);
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void executeAsync(int state, Object object) {
		switch (state) {
			case 11:
				showLoading1();
				break;

			case 12:
				hideLoading1();
				break;

			case 14:
				loadUrl("/member/gps_end.php");
				break;

			case 31:
			case 32:
				core.sendRequest(state, (String) object);
				break;

			default:
				break;
		}
	}

	private void resetBitmap(int i) {
	}

	@Override
	public void recvRequest(int type, String string, Bitmap bitmap) {
		switch (type) {
			case 1:
				parseIndexJson(string);
				break;
			case 2:
				recvServerTime(string);
				break;
			case 3:
				parseLoginJson(string);
				break;
			case 4:
				parseUiJson(string);
				break;
			case 5:
				backUrl = string;
				break;
			case 6:
				bootActivityPost();
				break;
			case 7:
				parsePageView(string);
				break;
			case 31:
				if (Util.isNumber(string)) {
					reward.setVideoId(Integer.parseInt(string));
				}
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 200:
				if (string != null && string.equals("1")) {
					trackEventAJ(type - 100);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}


	private static class loadFriendPlateAsync extends AsyncTask<Object, Object, Object> {

		private WeakReference<UI2MainActivity> reference;

		private loadFriendPlateAsync(UI2MainActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			UI2MainActivity activity = reference != null ? reference.get() : null;
			if (activity == null) {
				return;
			}
			activity.deleteBitmapPlate();
		}

		@Override
		protected Object doInBackground(Object... params) {
			UI2MainActivity activity = reference != null ? reference.get() : null;
			if (activity == null) {
				return null;
			}
			activity.loadBitmapPlateFriend();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			UI2MainActivity activity = reference != null ? reference.get() : null;
			if (activity == null) {
				return;
			}
			activity.setBitmapPlateFriend();
		}
	}

	@Override
	public void recvMessage(Message msg) {
		switch (msg.what) {
			case 1:
				initialize();
				break;

			case 2:
				loadUrlDelay();
				break;

			case 3:
				showPrologue(0);
				break;

			case 5:
				hideLoading2();
				break;

			case 6:
				showTJError();
				break;

			case 10:
				checkUrlSound((String) msg.obj);
				break;

			case 31:
				showLoading1();
				break;

			case 32:
				hideLoading1();
				break;

			case 301:
				showMypageFinish();
				break;

			case 302:
				showViewFinish();
				break;

			case 303:
				showMenuViewFinish();
				break;

			case 304:
				String next = (String) msg.obj;
				changeMypageLayout(next);
				break;

			case 305:
				showWebViewFinish();
				break;

			default:
				break;
		}
	}
}
