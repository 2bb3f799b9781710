/*
 * Sells gold or item consumables through an in-app billing helper, then reports each consumed
 * purchase to a game server, retrying until it acknowledges. onCreate picks the layout from the
 * "url" extra and starts helper setup, which then queries inventory so a leftover purchase of the
 * current SKU can be consumed. A row tap calls showBuyDialog, which covers the list with a waiting
 * overlay and launches the purchase flow. The result comes back through onActivityResult to the
 * helper, and the purchase listener checks the payload and consumes. A successful consume fills
 * args and sendUrl and starts TimerHandler, which runs sendRequestPurchasedAsync until a reply
 * begins with "ok" or the retries are spent; retry, sendRequest and message are shared by these
 * steps.
 */
package jp.peldavio.nora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;
import jp.peldavio.iab.IabHelper;
import jp.peldavio.iab.IabResult;
import jp.peldavio.iab.Inventory;
import jp.peldavio.iab.Purchase;

public class InAppBilling3Activity extends Activity {

	private static final String TAG = "InAppBilling";

	// SKU of the item currently being purchased
	private String mSku = null;

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	private Context context;
	private Resources resources;
	private IabHelper mHelper;
	private TimerHandler timerHandler;
	private SoundLite sound;
	/**
	 * Taken from the launching intent, default 0; sent as "cid" both in the purchase post and in
	 * the error report query.
	 */
	private int customerId = 0;
	/**
	 * Chosen in stateChangePurchased from the screen type and read on a background thread by
	 * sendRequestPurchasedAsync.
	 */
	private String sendUrl = null;
	private String sendUrlError = null;
	private HashMap<String,String> args;
	private LinearLayout linearLayoutMessage = null;
	private TextView textViewMessage = null;
	private Button buttonCloseWindow = null;
	/**
	 * Set only after a successful consume; closeWindow reads buyItem and buyGold to choose the
	 * intent action for the main activity.
	 */
	private boolean buyItem = false;
	private boolean buyGold = false;
	/**
	 * Becomes true once the server answers with "ok"; TimerHandler then stops posting, even if a
	 * message is still queued.
	 */
	private boolean sendRequest = false;
	/**
	 * String resource id picked in stateChangePurchased, shown by sendRequestPurchasedPost after
	 * the server confirms.
	 */
	private int message;
	/**
	 * Today's yyyyMMdd digits parsed as an int, so later days compare as larger numbers against
	 * the eight-digit threshold in stateChangePurchased.
	 */
	private int nowDate = 0;
	/**
	 * 1 for the item screen ("pay5.php"), 0 for any gold screen; decides the server endpoint,
	 * price scaling and the success text.
	 */
	private int type = 0;
	/**
	 * Main activity that closeWindow and onClickWeb return to, chosen by the stored classicCheck
	 * preference.
	 */
	private Class<?> className;
	/**
	 * Number of posts the timer has made for the current purchase; showBuyDialog resets it to 0.
	 */
	private int retry = 0;

	/**
	 * Passed to launchPurchaseFlow and compared by verifyDeveloperPayload; any purchase carrying a
	 * different payload is rejected and never consumed.
	 */
	private static final String DEVELOPER_PAYLOAD = "aiorapmvsuhavuisavevmhario";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getApplicationContext();
		this.resources = getResources();
		timerHandler = new TimerHandler(this);

		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		nowDate = Integer.parseInt(sdf.format(now.getTime()));

		Intent intent = this.getIntent();
		customerId = intent.getIntExtra("customerId", 0);
		String url = intent.getStringExtra("url");
		int configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, configLang);
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);
		boolean classicCheck = pref.getBoolean("classicCheck", false);
		sound = new SoundLite(this.context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11); // キャンセル
		sound.loadSe(R.raw.se13); // 決定

		className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;
		// "pay3.php" shows every gold row, any other gold url shows only the row named by its
		// item_id, and when item_id is missing the screen closes at once; the return skips helper
		// setup, so mHelper stays null.
		if (url.equals("pay5.php")) {
			type = 1;
			setContentView(R.layout.activity_buy_item_8p);
		} else {
			type = 0;
			setContentView(R.layout.activity_in_app_billing_8p);
			if (url.equals("pay3.php")) {
				setAllViews();
			} else {
				String productId = getProductId(url);
				if (productId.equals("")) {
					closeWindow(null);
					return ;
				}
				setSelectView(productId);
			}
		}
		// store base64EncodedPublicKey here
		String base64EncodedPublicKey = resources.getString(R.string.base64EncodedPublicKey);
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: "+ result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				Log.d(TAG, "Setup successful. Querying inventory.");
				// Queried after setup so a purchase left unconsumed earlier can be consumed and
				// reported by the listeners below.
				mHelper.queryInventoryAsync(mGotInventoryListener);
				mHelper.checkPurchases(String.valueOf(customerId));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling mHelper here is what the listeners' null checks rely on when callbacks arrive
		// after the activity is destroyed.
		sound.stopBgm();
		sound.remove();
		// very important:
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		timerHandler = null;
		sound = null;
		context = null;
		resources = null;
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Background music is stopped on pause and restarted in onResume, so it plays only while
		// the screen is in front.
		sound.stopBgm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sound.startBgm(7,1.0f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is ignored on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * appによる振り分け
	 */
	@SuppressWarnings("unused")
	private int getApp() {
		return Integer.parseInt(getResources().getString(R.string.app));
	}

	/**
	 * Takes the first item_id query value up to the next '&'; for "pay.php?item_id=gold_1000&x=1"
	 * it returns "gold_1000", and it returns "" when there is none, which onCreate treats as a
	 * reason to close.
	 */
	public String getProductId(String url) {
		//正規表現
		Matcher matcher = Pattern.compile("item_id=([^&]+)").matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			Log.i("In App Billing", "productId is not found");
		}
		return "";
	}

	/**
	 * Used for "pay3.php"; shows all seven gold rows, while setSelectView shows only one.
	 */
	public void setAllViews() {
		findViewById(R.id.linearLayoutGold5000).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutGold10000).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutGold15000).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutGold20000).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutGold30000).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutGold50000).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutGold100000).setVisibility(View.VISIBLE);
	}

	/**
	 * Keys are the short ids from the url, without the "jp.peldavio.app." prefix used for SKUs. An
	 * unknown id leaves every row hidden.
	 */
	public void setSelectView(String productId) {
		LinearLayout view;
		switch (productId) {
		case "gold_500" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold5000);
			break;
		case "gold_1000" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold10000);
			break;
		case "gold_1500" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold15000);
			break;
		case "gold_2000" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold20000);
			break;
		case "gold_3000" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold30000);
			break;
		case "gold_5000" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold50000);
			break;
		case "gold_10000" :
			view = (LinearLayout) findViewById(R.id.linearLayoutGold100000);
			break;
		default :
			view = null;
			break;
		}
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each handler passes a full SKU; stateChangePurchased takes the price from the digits after
	 * its last underscore, so "gold_500" is reported as 500 before any scaling.
	 */
	public void buyGold5000(View v) {
		showBuyDialog("jp.peldavio.app.gold_500");
	}

	public void buyGold10000(View v) {
		showBuyDialog("jp.peldavio.app.gold_1000");
	}

	public void buyGold15000(View v) {
		showBuyDialog("jp.peldavio.app.gold_1500");
	}

	public void buyGold20000(View v) {
		showBuyDialog("jp.peldavio.app.gold_2000");
	}

	public void buyGold30000(View v) {
		showBuyDialog("jp.peldavio.app.gold_3000");
	}

	public void buyGold50000(View v) {
		showBuyDialog("jp.peldavio.app.gold_5000");
	}

	public void buyGold100000(View v) {
		showBuyDialog("jp.peldavio.app.gold_10000");
	}

	// アイテム詳細ダイアログ
	public void onClickShowDialog( View v ){
		// Title and message stay null for a view id not listed, and the dialog is still shown.
		String title = null;
		String message = null;
		switch (v.getId()){
		case R.id.linearLayoutItem500:
			title = resources.getString(R.string.buy_item500);
			message = resources.getString(R.string.buy_item_detail500);
			break;
		case R.id.linearLayoutItem1000:
			title = resources.getString(R.string.buy_item1000);
			message = resources.getString(R.string.buy_item_detail1000);
			break;
		case R.id.linearLayoutItem1500:
			title = resources.getString(R.string.buy_item1500);
			message = resources.getString(R.string.buy_item_detail1500);
			break;
		case R.id.linearLayoutItem2000:
			title = resources.getString(R.string.buy_item2000);
			message = resources.getString(R.string.buy_item_detail2000);
			break;
		}

		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);

		mDialog.setTitle( title );
		mDialog.setMessage( message );
		mDialog.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog mAlertDialog = mDialog.create();
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
	}

	/**
	 * Maps the four item rows to their SKUs; a view with any other id starts no purchase.
	 */
	public void onClickBuyItem(View v) {
		switch (v.getId()) {
		case R.id.linearLayoutBuyItem500:
			showBuyDialog("jp.peldavio.app.item_500");
			break;
		case R.id.linearLayoutBuyItem1000:
			showBuyDialog("jp.peldavio.app.item_1000");
			break;
		case R.id.linearLayoutBuyItem1500:
			showBuyDialog("jp.peldavio.app.item_1500");
			break;
		case R.id.linearLayoutBuyItem2000:
			showBuyDialog("jp.peldavio.app.item_2000");
			break;
		default :
			break;
		}
	}

	/**
	 * Builds the waiting overlay once; the close button starts hidden and is shown only by the
	 * error, success or send-failure states.
	 */
	public void addMessageView() {
		// Layout確定
		linearLayoutMessage = new LinearLayout(this);
		linearLayoutMessage.setGravity(Gravity.CENTER);
		linearLayoutMessage.setOrientation(LinearLayout.VERTICAL);

		// TextView確定
		textViewMessage = new TextView(this);
		textViewMessage.setText(resources.getString(R.string.billing_wait_message));
		textViewMessage.setTextSize(19);
		textViewMessage.setTextColor(Color.WHITE);
		linearLayoutMessage.addView(textViewMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Button確定
		buttonCloseWindow = new Button(this);
		buttonCloseWindow.setText(resources.getString(R.string.textViewInAppBillingClose));
		buttonCloseWindow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		buttonCloseWindow.setGravity(Gravity.CENTER);
		buttonCloseWindow.setPadding(100, 0, 100, 6);
		buttonCloseWindow.setVisibility(View.GONE);
		buttonCloseWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWindow(v);
			}
		});

		// 紐付け
		linearLayoutMessage.addView(buttonCloseWindow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// 紐付け
		addContentView(linearLayoutMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	// 特商 & 特商２表示
	public void onClickWeb(View v) {
		int id = v.getId();
		// Any view other than the first legal-notice text opens the second page; both go through
		// the main activity's loadUrl extra.
		String url = (id == R.id.textViewInAppBillingTokusyou) ? "/common_page.php?page=toku&which=member&app=on" : "/common_page.php?page=toku2&which=member&app=on";
		Intent intent = new Intent(context, className);
		intent.putExtra("loadUrl", url);
		startActivity(intent);
		finish();
	}

	public void closeWindow(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		Intent intent = new Intent(context, className);
		// Only a successful item purchase passes a page to load, chosen by which main activity is
		// in use; a gold purchase only sets the "buyGold" action, and otherwise a plain intent is
		// sent.
		if (type == 1 && buyItem) {
			String url = className == UI1MainActivity.class ? "/member/tool_box.php?teiki_end=yes" : "/member/info.php?teiki_end=yes";
			intent.putExtra("loadUrl", url);
			intent.setAction("buyItem");
		} else if (buyGold) {
			intent.setAction("buyGold");
		}
		startActivity(intent);
		finish();
	}

	public void showBuyDialog(String mSku) {
		sound.startSe(R.raw.se13, 1.0f);

		// The overlay must exist before the purchase flow starts, because the cancel and error
		// states read its views.
		stateChangePurchasing();
		// Stored before launching so the inventory listener and later callbacks see the SKU being
		// bought.
		this.mSku = mSku;
		// Reset so the timer for this purchase starts with fresh retry and acknowledgement state.
		sendRequest = false;
		retry = 0;

		try {
			mHelper.launchPurchaseFlow(this, mSku, RC_REQUEST,
					mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void stateChangePurchasing() {
		// Hides the list and its scrollbars; stateChangeCancel undoes both.
		findViewById(R.id.linearLayoutBilling).setVisibility(View.GONE);
		ScrollView scrollViewBilling = (ScrollView) findViewById(R.id.scrollViewBilling);
		scrollViewBilling.setVerticalScrollBarEnabled(false);
		scrollViewBilling.setHorizontalScrollBarEnabled(false);

		if (linearLayoutMessage == null) {
			addMessageView();
		} else {
			textViewMessage.setText(resources.getString(R.string.billing_wait_message));
			linearLayoutMessage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Saved before the mHelper check, so the last result is kept even when the helper is gone;
		// each call overwrites the previous values.
		saveData(requestCode, resultCode, data);
		// Pass on the activity result to the helper for handling
		if (mHelper == null) return ;

		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	public void saveData(int requestCode, int resultCode, Intent data) {
		SharedPreferences prefs = getSharedPreferences("InAppBilling", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("requestCode", requestCode);
		editor.putInt("resultCode", resultCode);
		// String.valueOf gives the text "null" when no intent came back.
		editor.putString("data", String.valueOf(data));
		editor.apply();
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return ;

			// Is it a failure?
			if (result.isFailure()) {
				// Shows an error dialog and switches the overlay to the error text with its close
				// button.
				complain("Failed to query inventory: " + result);
				stateChangeError();
				return;
			}

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Is there an unconsumed purchase of the current SKU?
			Purchase premiumPurchase = inventory.getPurchase(mSku);
			// Only a purchase whose payload matches is consumed; the consume listener then reports
			// it like a new purchase.
			if ((premiumPurchase != null)
					&& verifyDeveloperPayload(premiumPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(mSku),
						mConsumeFinishedListener);
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return ;

			// Response -1005 is treated as a user cancel and brings the list back; any other
			// failure shows a dialog and the error overlay.
			if (result.isFailure()) {
				// -1005: purchase cancelled by the user
				if (result.getResponse() == -1005) {
					stateChangeCancel();
				} else {
					complain("Error purchasing: " + result);
					stateChangeError();
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				stateChangeError();
				return;
			}

			// Consuming is the last billing step; the server post starts only from the consume
			// listener's success branch.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			String productId = purchase.getSku();
			String orderId = purchase.getOrderId();

			// On success the signed JSON and signature go to the server post; on failure the
			// purchase token goes into the error report together with the cancel or error code.
			if (result.isSuccess()) {
				String receipt = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				stateChangePurchased(productId, orderId, receipt, signature);
			} else {
				String token = purchase.getToken();
				// handle error
				complain("Error while consuming: " + result);
				// -1005: cancelled by the user
				if (result.getResponse() == -1005) {
					stateChangeCancel();
					sendErrorReport(productId, orderId, token, "cancel");
				} else {
					stateChangeError();
					sendErrorReport(productId, orderId, token, "error");
				}
			}
		}
	};

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// A null payload fails the check just like a different one.
		if (payload != null && payload.equals(DEVELOPER_PAYLOAD)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs and shows a dialog built with this activity, so it is meant to be called while the
	 * activity is alive.
	 */
	void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	public void stateChangePurchased(String productId, String orderId, String receipt, String signature) {
		// Greedy match strips everything up to the last underscore, so "jp.peldavio.app.gold_1000"
		// gives "1000", which is sent as "yen".
		String createPrice = productId.replaceAll(".*_", "");
		// This local string shadows the field; the branch below is chosen by the field this.type.
		String type = "";
		if (this.type == 0) {
			message = R.string.billing_success_message_gold;
			buyItem = false;
			buyGold = true;
			sendUrl = "https://game.example" + getResources().getString(R.string.iab_buy_gold);
			type = "gold";
			if (nowDate >= 20140401) {
				// The price is scaled and truncated once nowDate reaches the threshold: "1000"
				// gives 1000 * 1.08f = 1080 and "500" gives 540; item prices are never scaled. The
				// suffix must be all digits for parseInt.
				createPrice = String.valueOf((int) (Integer.parseInt(createPrice) * 1.08f));
			}
		} else {
			message = R.string.billing_success_message_item;
			buyItem = true;
			buyGold = false;
			sendUrl = "https://game.example" + getResources().getString(R.string.iab_buy_item);
			type = "item";
		}
		// Replaced on each successful consume and read on a background thread by
		// sendRequestPurchasedAsync.
		args = new HashMap<String,String>();
		args.put("cid", String.valueOf(customerId));
		args.put("yen", createPrice);
		args.put("type", type);
		args.put("order_id", orderId);
		args.put("signed_data", receipt);
		args.put("signature", signature);
		args.put("version", getVersion());

		// The first message is sent with no delay, so the first post starts right away and later
		// ones follow every five seconds.
		startTimer();
	}

	public String getVersion() {
		SharedPreferences prefs = getSharedPreferences("device", MODE_PRIVATE);
		// Returns "4.7.0" when no version has been stored in the "device" preferences.
		return prefs.getString("version", "4.7.0");
	}

	public void startTimer() {
		Util.log("startTimer()");
		timerHandler.sendEmptyMessage(0);
	}

	public void stopTimer() {
		Util.log("stopTimer()");
		// Removes queued what-0 messages so no further post is scheduled.
		timerHandler.removeMessages(0);
	}

	// 購入データをサーバへ送信
	public void sendRequestPurchased() {
		try {
			// Runs on the thread pool, so a slow post can overlap the next timer tick; a rejected
			// task is only printed, and the timer tries again on its next tick.
			new sendRequestPurchasedAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown after five posts without an "ok" reply; the null checks cover the case where the
	 * overlay was never built.
	 */
	public void sendRequestPurchasedError() {
		if (textViewMessage != null) {
			textViewMessage.setText(resources.getString(R.string.billing_error_message2));
		}
		if (buttonCloseWindow != null) {
			buttonCloseWindow.setVisibility(View.VISIBLE);
		}
	}

	public void sendRequestPurchasedPost() {
		if (textViewMessage != null) {
			textViewMessage.setText(resources.getString(message));
		}
		if (buttonCloseWindow != null) {
			buttonCloseWindow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the error text with the close button; the purchase list stays hidden.
	 */
	public void stateChangeError() {
		if (textViewMessage != null) {
			textViewMessage.setText(resources.getString(R.string.billing_error_message));
		}
		if (buttonCloseWindow != null) {
			buttonCloseWindow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs the overlay already built, which showBuyDialog does before any purchase callback can
	 * arrive.
	 */
	public void stateChangeCancel() {
		linearLayoutMessage.setVisibility(View.GONE);
		buttonCloseWindow.setVisibility(View.GONE);
		findViewById(R.id.linearLayoutBilling).setVisibility(View.VISIBLE);
		ScrollView scrollViewBilling = (ScrollView) findViewById(R.id.scrollViewBilling);
		scrollViewBilling.setVerticalScrollBarEnabled(true);
		scrollViewBilling.setHorizontalScrollBarEnabled(false);
	}

	// サーバへエラー報告
	public void sendErrorReport(String productId, String orderId, String token, String stateCode) {
		// The values are joined into the query as they are; the result is kept in sendUrlError and
		// sent at once.
		sendUrlError = "https://game.example/lib/google_report.php?cid=" + customerId + "&item_id=" + productId + "&order_id=" + orderId + "&token=" + token + "&type=" + stateCode;
		sendRequestError();
	}
	public void sendRequestError() {
		// The server's reply to the error report is not read.
		new sendRequestErrorAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendUrlError);
	}

	// Retries sending the purchase every 5 seconds, up to 5 times
	private static class TimerHandler extends Handler {
		private WeakReference<InAppBilling3Activity> reference = null;

		private TimerHandler(InAppBilling3Activity activity) {
			this.reference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler is created in onCreate on the main thread, so these messages run there
			// and can touch views directly.
			if (reference == null) return ;

			InAppBilling3Activity instance = reference.get();
			if (instance == null) return ;

			if (!instance.sendRequest) {
				// Trace: retry goes 0 to 5 over five ticks, each making one post and scheduling
				// the next tick 5 s later; on the sixth tick, about 25 s after the first, the
				// send-failure state is shown and nothing more is scheduled.
				if (instance.retry == 5) {
					instance.sendRequestPurchasedError();
				} else {
					instance.retry++;
					instance.sendRequestPurchased();
					sendMessageDelayed(obtainMessage(), 5000);
				}
			}
		}
	};

	private static class sendRequestErrorAsync extends AsyncTask<String, Object, String> {
		@Override
		protected String doInBackground(String... params) {
			// Sends the error report URL given in execute; the reply is returned but not used.
			return Util.sendRequest(params[0]);
		}
	}

	private static class sendRequestPurchasedAsync extends AsyncTask<Object, Object, String> {
		private WeakReference<InAppBilling3Activity> reference;

		private sendRequestPurchasedAsync(InAppBilling3Activity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Object... params) {
			// Reads sendUrl and args from the activity on the background thread; an empty result
			// comes back when the activity has been collected.
			InAppBilling3Activity instance = reference != null ? reference.get() : null;
			if (instance == null) return "";
			else return Util.sendRequest(instance.sendUrl, instance.args);
		}

		@Override
		protected void onPostExecute(String result) {
			InAppBilling3Activity instance = reference != null ? reference.get() : null;
			if (instance == null) return ;
			// Only a reply starting with "ok" confirms the purchase. Anything else, including ""
			// when the activity is gone and null when the server cannot be reached, leaves the
			// timer to retry.
			if (result != null && result.startsWith("ok")) {
				instance.sendRequest = true;
				instance.sendRequestPurchasedPost();
				instance.stopTimer();
			}
		}
	}
}
