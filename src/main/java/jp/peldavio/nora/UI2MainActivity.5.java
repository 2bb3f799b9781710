package jp.peldavio.nora;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import java.util.Hashtable;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Sound;
import jp.peldavio.common.Util;
import jp.peldavio.data.UI2UserData;
import jp.peldavio.system.TransparentActivity;

/**
 * This is the main screen. It holds the config and info dialogs, the loading overlays, sound
 * control, and Tapjoy and Adjust events. Settings are stored in the "config" preferences.
 */
public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

    private Core2 core;
    private Sound sound;
    private Dialog configDialog;
    private Dialog infoDialog;
    private LinearLayout loadingView = null;
    private LinearLayout navView = null;
    private int displayWidth;
    private int displayHeight;
    private UI2UserData userData;
    private int configLang;
    private boolean configTapEffect;
    private boolean configNs;
    private boolean tickerVisible = true;
    private boolean loading2Visible = false;
    private String version = "";
    private boolean waveCheck;
    private boolean seCheck;
    private boolean bgmCheck;
    private boolean videoCheck;
    private boolean voiceCheck;
    private boolean tickerCheck;
    private boolean classicCheck;
    private boolean tapLockCheck;
    private boolean mypageBgCheck;
    private boolean statusTaped;
    private boolean headerTaped;
    private boolean playlistTaped;
    private boolean questTaped;
    private boolean quest1Taped;
    private boolean quest2Taped;
    private boolean quest3Taped;
    private boolean avatarTaped;
    private boolean zukanTaped;
    private boolean rirekiTaped;
    private AnimationDrawable frameAnimation = null;
    private TJPlacement placement;
    private Intent nsIntent;
    private int loadingHeight;

    /**
     * This resets visibility, touch handling and background together. The frame animation is
     * stopped only if it is running.
     */
    private void hideLoading2() {
        loading2Visible = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.setClickable(false);
            loadingView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (frameAnimation != null && frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
    }

    private void showLoading3() {
        FrameLayout root = (FrameLayout) getView("root");
        if (root != null) {
            int layout = getId("loading", "layout");
            // A fresh copy of the loading layout is inflated into root on every call.
            getLayoutInflater().inflate(layout, root);
        }
        // The image is square: its width is set to loadingHeight.
        int loadingWidth = loadingHeight;
        ImageView iv = (ImageView) getView("imageViewLoading");
        if (iv != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(loadingWidth, loadingHeight);
            iv.setLayoutParams(params);
            AnimationDrawable drawable = (AnimationDrawable) iv.getBackground();
            drawable.start();
        }
    }

    private void hideLoading3() {
        // The view is removed from its parent rather than hidden, so the next showLoading3 starts
        // from a new copy.
        View down = getView("linearLayoutLoading");
        if (down != null) {
            ViewGroup parent = (ViewGroup) down.getParent();
            if (parent != null) {
                parent.removeView(down);
            }
        }
    }

    private void startSe11() {
        if (sound != null) {
            // se11 plays at 0.3 volume. startSe plays at full volume.
            sound.startSe(getId("se11", "raw"), 0.3f);
        }
    }

    private void startSe(String name) {
        if (sound != null) {
            sound.startSe(getId(name, "raw"), 1.0f);
        }
    }

    private void stopVoice() {
        if (sound != null) {
            sound.stopVoice();
        }
    }

    private void showConfig() {
        Dialog dialog = new Dialog(UI2MainActivity.this, getId("config_style", "style"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getId("dialog_config", "layout"));
        dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams params = win.getAttributes();
            // The dialog is 70% of the screen's height and 90% of its width. For a 1080x1920
            // display that is 972x1344.
            params.height = (int) (displayHeight * 0.7f);
            params.width = (int) (displayWidth * 0.9f);
            win.setAttributes(params);
        }
        dialog.show();
        // configDialog must be assigned before the setChecked calls below. setChecked looks boxes
        // up through this field and does nothing while it is null.
        configDialog = dialog;
        Button button = (Button) dialog.findViewById(getId("buttonConfigSave", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveConfig();
                }
            });
        }
        button = (Button) dialog.findViewById(getId("buttonConfigCancel", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideConfig();
                }
            });
        }
        if (configNs) {
            setChecked("checkBoxConfigNs");
        }
        if (bgmCheck) {
            setChecked("checkBoxConfigBgm");
        }
        if (seCheck) {
            setChecked("checkBoxConfigSe");
        }
        if (videoCheck) {
            setChecked("checkBoxConfigVideo");
        }
        if (voiceCheck) {
            setChecked("checkBoxConfigVoice");
        }
        if (tickerCheck) {
            setChecked("checkBoxConfigTicker");
        }
        if (waveCheck) {
            setChecked("checkBoxConfigWave");
        }
        if (tapLockCheck) {
            setChecked("checkBoxConfigTapLock");
        }
        if (mypageBgCheck) {
            setChecked("checkBoxConfigBgVideo");
        }
        if (configTapEffect) {
            setChecked("checkBoxConfigTapEffect");
        }
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(getId("linearLayoutConfigTapEffect", "id"));
        if (linearLayout != null) {
            // The tap-effect row is always forced visible, whatever the layout's default.
            linearLayout.setVisibility(View.VISIBLE);
        }
        int aid = getApp();
        if (aid == 1 || aid == 12) {
            if (classicCheck) {
                setChecked("checkBoxConfigClassic");
            }
        } else {
            // Apps other than 1 and 12 get no classic-UI option.
            CheckBox checkBox = (CheckBox) dialog.findViewById(getId("checkBoxConfigClassic", "id"));
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This only ticks boxes. A setting that is false leaves its box in whatever state the layout
     * gives it, and nothing here clears a box.
     */
    private void setChecked(String name) {
        if (configDialog == null) {
            return;
        }
        CheckBox checkBox = (CheckBox) configDialog.findViewById(getId(name, "id"));
        if (checkBox != null) {
            checkBox.setChecked(true);
        }
    }

    /**
     * When the dialog is gone or the named box is absent from the layout, the answer is true.
     * saveConfig therefore turns on any setting whose checkbox the current layout lacks.
     */
    private boolean isChecked(String name) {
        if (configDialog == null) {
            return true;
        }
        CheckBox checkBox = (CheckBox) configDialog.findViewById(getId(name, "id"));
        if (checkBox != null) {
            return checkBox.isChecked();
        }
        return true;
    }

    private void hideConfig() {
        if (configDialog != null) {
            configDialog.dismiss();
        }
    }

    private void saveConfig() {
        // All values are read from the boxes before hideConfig dismisses the dialog.
        configNs = isChecked("checkBoxConfigNs");
        bgmCheck = isChecked("checkBoxConfigBgm");
        seCheck = isChecked("checkBoxConfigSe");
        videoCheck = isChecked("checkBoxConfigVideo");
        voiceCheck = isChecked("checkBoxConfigVoice");
        tickerCheck = isChecked("checkBoxConfigTicker");
        waveCheck = isChecked("checkBoxConfigWave");
        tapLockCheck = isChecked("checkBoxConfigTapLock");
        mypageBgCheck = isChecked("checkBoxConfigBgVideo");
        configTapEffect = isChecked("checkBoxConfigTapEffect");
        // classicCheck is only re-read for apps 1 and 12. For other apps its box is hidden, so the
        // stored value is written back unchanged.
        int aid = getApp();
        if (aid == 1 || aid == 12) {
            classicCheck = isChecked("checkBoxConfigClassic");
        }
        hideConfig();
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("waveCheck", waveCheck);
        edit.putBoolean("seCheck", seCheck);
        edit.putBoolean("bgmCheck", bgmCheck);
        edit.putBoolean("videoCheck", videoCheck);
        edit.putBoolean("voiceCheck", voiceCheck);
        edit.putBoolean("tickerCheck", tickerCheck);
        edit.putBoolean("classicCheck", classicCheck);
        edit.putBoolean("tapLockCheck", tapLockCheck);
        edit.putBoolean("mypageBgCheck", mypageBgCheck);
        // These two flags are written on every save, whatever the boxes say. configLang is not
        // edited in this dialog and is rewritten with its current value.
        edit.putBoolean("confExists", true);
        edit.putBoolean("deleted", false);
        edit.putBoolean("configNs", configNs);
        edit.putBoolean("configTapEffect", configTapEffect);
        edit.putInt("configLang", configLang);
        edit.apply();

        // The sound flags are copied onto the player so voice, BGM and effects follow the new
        // settings without a restart.
        if (sound != null) {
            sound.voiceCheck = voiceCheck;
            sound.bgmCheck = bgmCheck;
            sound.seCheck = seCheck;
        }

        // Turning notifications off cancels every pending notification, the service, the alarm and
        // the schedule together. Turning them on restores the service, alarm and schedule.
        if (!configNs) {
            cancelNotification("all");
            stopService(nsIntent);
            TransparentActivity.cancelAlarm(this);
            TransparentActivity.cancelSchedule(this);
        } else {
            // startService can throw IllegalStateException, a RuntimeException, when the platform
            // refuses to start a service. The alarm and schedule are still set afterwards.
            try {
                if (nsIntent != null) {
                    startService(nsIntent);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            TransparentActivity.setAlarm(this);
            TransparentActivity.setSchedule(this, true);
        }

        if (!bgmCheck) {
            if (sound != null) {
                sound.stopBgm();
            }
        } else {
            if (sound != null) {
                sound.startBgm();
            }
        }

        if (tickerCheck) {
            tickerVisible = true;
            if (navView != null) {
                navView.setVisibility(View.VISIBLE);
            }
            setVisibility("linearLayoutTicker", View.VISIBLE);
        } else {
            tickerVisible = false;
            if (navView != null) {
                navView.setVisibility(View.GONE);
            }
            setVisibility("linearLayoutTicker", View.GONE);
        }

        // The offer to switch UI appears only after a save that leaves classicCheck on, and only
        // for apps 1 and 12.
        if (aid == 1 || aid == 12) {
            if (classicCheck) {
                showChangeUiDialog();
            }
        }
    }

    /**
     * This records a one-time flag, ids 1 to 11, both in memory and in the "config" preferences.
     * Each flag can only be set to true here. Any other id writes nothing, but apply still runs.
     */
    private void saveConfig2(int id) {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        switch (id) {
            case 1:
                edit.putBoolean("classicCheck", true);
                classicCheck = true;
                break;
            case 2:
                edit.putBoolean("statusTaped", true);
                statusTaped = true;
                break;
            case 3:
                edit.putBoolean("headerTaped", true);
                headerTaped = true;
                break;
            case 4:
                edit.putBoolean("playlistTaped", true);
                playlistTaped = true;
                break;
            case 5:
                edit.putBoolean("questTaped", true);
                questTaped = true;
                break;
            case 6:
                edit.putBoolean("quest1Taped", true);
                quest1Taped = true;
                break;
            case 7:
                edit.putBoolean("quest2Taped", true);
                quest2Taped = true;
                break;
            case 8:
                edit.putBoolean("quest3Taped", true);
                quest3Taped = true;
                break;
            case 9:
                edit.putBoolean("avatarTaped", true);
                avatarTaped = true;
                break;
            case 10:
                edit.putBoolean("zukanTaped", true);
                zukanTaped = true;
                break;
            case 11:
                edit.putBoolean("rirekiTaped", true);
                rirekiTaped = true;
                break;
        }
        edit.apply();
    }

    private void showChangeUiDialog() {
        int aid = getApp();
        // Apps 2 and 13 never show the switch offer.
        if (aid == 2 || aid == 13) {
            return;
        }
        (new AlertDialog.Builder(this)).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName"))
            .setMessage(getString("change_ui_message"))
            .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // classicCheck is persisted before Main1 starts, so the choice is already
                    // stored when that screen loads.
                    saveConfig2(1);
                    startMain1Activity();
                }
            })
            .setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    private void showInfo() {
        Dialog dialog = new Dialog(UI2MainActivity.this, getId("config_style", "style"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getId("dialog_info", "layout"));
        dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams params = win.getAttributes();
            // The dialog is 40% of the screen's height and 90% of its width. For a 1080x1920
            // display that is 972x768.
            params.height = (int) (displayHeight * 0.4);
            params.width = (int) (displayWidth * 0.9);
            win.setAttributes(params);
        }
        dialog.show();
        infoDialog = dialog;
        Button button = (Button) dialog.findViewById(getId("infoKiyakuButton", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (infoDialog != null) {
                        // The dialog is closed before the terms page opens.
                        infoDialog.dismiss();
                    }
                    onClickWeb("/common_page.php?page=riyokiyaku&which=member");
                }
            });
        }
        button = (Button) dialog.findViewById(getId("infoOkButton", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (infoDialog != null) {
                        infoDialog.dismiss();
                    }
                }
            });
        }
        TextView textView = (TextView) dialog.findViewById(getId("textViewInfoVersion", "id"));
        if (textView != null) {
            textView.setText("ver " + version);
        }
    }

    private void clearWebView() {
        WebView webView = (WebView) getView("webViewMain");
        if (webView != null) {
            // Passing true also deletes cached files on disk, not only those in memory.
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearMatches();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For BACK, super is bypassed and onClickGoBack decides what happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onClickGoBack();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A long BACK press opens the options menu instead of going back.
                openOptionsMenu();
                return false;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Util.log("UI2Main: onCreateOptionsMenu()");
        getMenuInflater().inflate(getId("menu", "menu"), menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1:
                showConfig();
                return true;
            case R.id.item2:
                showInfo();
                return true;
            case R.id.item3:
                onClickWeb("/member/houkoku.php");
                return true;
            case R.id.item4:
                onClickGoBack();
                return true;
            case R.id.item5:
                WebView webView = (WebView) getView("webViewMain");
                // The page is reloaded only while the WebView is visible. The UI JSON is reloaded
                // in every case.
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.reload();
                }
                loadUiJson();
                return true;
            case R.id.item6:
                // Background music and voice are stopped before the activity closes.
                if (sound != null) {
                    sound.stopBgm();
                    sound.stopVoice();
                }
                // On API 21 and above, finishAndRemoveTask also removes the task from the
                // recent-apps list.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void setupTJ(int cid) {
        String key = getString("tapjoy_sdk_key");
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        // The customer id is passed to Tapjoy as its user id.
        connectFlags.put("TJC_OPTION_USER_ID", cid);
        Tapjoy.connect(getApplicationContext(), key, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Util.log("UI2Main: Tapjoy: onConnectSuccess");
            }
            @Override
            public void onConnectFailure() {
                Util.log("UI2Main: Tapjoy: onConnectFailure");
            }
        });
    }

    private void showTJ(int id) {
        showLoading1();
        String name = "VideoOfferwall";
        // Only id 1 selects "offerwall". Every other id falls back to "VideoOfferwall".
        if (id == 1) {
            name = "offerwall";
        }
        final String placementName = name;
        Util.log("UI2Main: Tapjoy: requestContent: " + placementName);
        // The activity is set before the placement is created and requested.
        Tapjoy.setActivity(this);
        // Only the most recent placement is kept in this field. A new request replaces the
        // previous one.
        placement = Tapjoy.getPlacement(placementName, new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                if (placement.isContentAvailable()) {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentAvailable: true");
                } else {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentAvailable: false");
                    // A request that ends with no content sends both 5 and 6. A failed request
                    // sends only 5.
                    core.sendMessage(5);
                    core.sendMessage(6);
                }
            }
            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Util.log("UI2Main: Tapjoy: onRequestFailure");
                core.sendMessage(5);
            }
            @Override
            public void onContentDismiss(TJPlacement placement) {
                Util.log("UI2Main: Tapjoy: onContentDismiss");
            }
            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                Util.log("UI2Main: Tapjoy: onPurchaseRequest");
            }
            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                Util.log("UI2Main: Tapjoy: onRewardRequest");
            }
            @Override
            public void onContentReady(TJPlacement placement) {
                // Message 5 is sent whether or not the content turns out to be ready.
                core.sendMessage(5);
                if (placement.isContentReady()) {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentReady: true");
                    placement.showContent();
                } else {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentReady: false");
                }
            }
            @Override
            public void onContentShow(TJPlacement placement) {
                Util.log("UI2Main: Tapjoy: onContentShow");
            }
            @Override
            public void onClick(TJPlacement placement) {
                Util.log("UI2Main: Tapjoy: onClick");
            }
        });
        placement.requestContent();
    }

    private void showTJError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(UI2MainActivity.this);
        builder.setTitle("SAMPLEAPP登録");
        builder.setMessage("案件がありません");
        // The dialog cannot be cancelled, so only OK closes it, and OK plays se11.
        builder.setCancelable(false);
        builder.setPositiveButton(getString("ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSe11();
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

    private void actionCompleteTJ() {
        Tapjoy.actionComplete("YOUR_TAPJOY_ACTION_ID");
    }

    private void checkEventAJ(int no) {
        // The event number is the request id minus 100. For example, no = 103 gives "event_aj3",
        // while 103 itself is still passed as the request id.
        int n = no - 100;
        Util.log("UI2Main: checkEventAJ: " + n);
        // Without core or user data, no request is sent.
        if (core == null || userData == null) {
            return;
        }
        core.sendRequest(no, "http://sampleapp.example/adjust.php?os=android&id=" + userData.customerId + "&apk=apk" + getApp() + "&event=event_aj" + n);
    }

    private void trackEventAJ(int no) {
        // The token is looked up by resource name, for example "adjust_event_token3". An empty
        // token skips tracking entirely.
        String token = getString("adjust_event_token" + no);
        if (token.isEmpty() || userData == null) {
            return;
        }
        Util.log("UI2Main: trackEventAJ: " + no + ": " + token);
        AdjustEvent adjEvent = new AdjustEvent(token);
        // The token is also sent as the event_id callback parameter, next to the customer id.
        adjEvent.addCallbackParameter("event_id", token);
        adjEvent.addCallbackParameter("customer_id", String.valueOf(userData.customerId));
        Adjust.trackEvent(adjEvent);
    }

}
