/*
 * Connects the host screen, reached through ExInterface, to ad and tracking SDKs. It connects to
 * Tapjoy using the customer id as user id, then requests and shows an offerwall placement, and on
 * failure shows an error dialog through the handler. It also reports Tapjoy action completion and
 * Adjust events found in page URLs, and builds a parameter URL for a video server. customerId, app
 * and videoId are read when each call runs, so the setters must run first. After remove(),
 * connectTJ, showTJ, checkUrl and trackEventAJ return at once, and the request callbacks post no
 * error dialog.
 */
package jp.peldavio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class Reward {

    private ExInterface exif;
    private Handler handler;
    private int customerId;
    private int videoId;
    private int app;

    public Reward(ExInterface exif) {
        this.exif = exif;
        // new Handler() binds to the Looper of the thread running this constructor, so a Reward
        // must be built on a Looper thread; the error dialogs are later posted to run on that
        // thread.
        this.handler = new Handler();
    }

    public void setApp(int app) {
        this.app = app;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    /**
     * A placement request already sent still calls back, but its failure callbacks see handler as
     * null and skip the dialog.
     */
    public void remove() {
        this.exif = null;
        this.handler = null;
    }

    private String getString(String key) {
        Activity activity = exif.getActivity();
        Resources res = activity.getResources();
        // Looks keys up by name at runtime, so a missing key gives identifier 0 and
        // Resources.getString then throws NotFoundException.
        return res.getString(res.getIdentifier(key, "string", activity.getPackageName()));
    }

    //---------------------------------------------------------
    // Tapjoy
    //---------------------------------------------------------
    public void connectTJ() {
        if (exif == null) {
            return;
        }

        Util.log("Reward: connectTJ()");

        // Tapjoy SDK Key
        String sdk_key = getString("tapjoy_sdk_key");

        Hashtable<String, Object> tapjoyConnectFlags = new Hashtable<>();
        // Sends customerId as the Tapjoy user id, so setCustomerId must be called before
        // connecting.
        tapjoyConnectFlags.put("TJC_OPTION_USER_ID", customerId);

        Tapjoy.connect(exif.getContext(), sdk_key, tapjoyConnectFlags, new TJConnectListener() {

            @Override
            public void onConnectSuccess() {
                Util.log("Reward: Tapjoy: onConnectSuccess");
            }

            @Override
            public void onConnectFailure() {
                Util.log("Reward: Tapjoy: onConnectFailure");
            }
        });
    }

    public void showTJ(int soundReward) {
        if (exif == null) {
            return;
        }

        // Sends code 11 to the host before the request; the no-content path, the failure path and
        // the ready path later send code 12, which the comments below tie to closing the dialog.
        exif.executeAsync(11, 0);

        // Tapjoy placement
        String placement;
        // Only 1 selects the plain offerwall placement; any other value, 0 included, selects the
        // video placement.
        if (soundReward == 1) {
            placement = getString("tapjoy_offerwall");
        } else {
            placement = getString("tapjoy_offerwall_video");
        }

        Util.log("Reward: Tapjoy: requestContent: " + placement);

        // Tapjoy
        Tapjoy.setActivity(exif.getActivity());

        // TJPlacement
        TJPlacement p = Tapjoy.getPlacement(placement, new TJPlacementListener() {

            @Override
            public void onRequestSuccess(TJPlacement place) {
                if (place.isContentAvailable()) {
                    Util.log("Reward: Tapjoy: onRequestSuccess: isContentAvailable: true");
                } else {
                    Util.log("Reward: Tapjoy: onRequestSuccess: isContentAvailable: false");

                    // Posting moves showTJError onto the handler's thread, where the AlertDialog
                    // is built, rather than the thread of this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                showTJError(1);
                            }
                        });
                    }
                }
            }

            @Override
            public void onRequestFailure(TJPlacement place, TJError error) {
                Util.log("Reward: Tapjoy: onRequestFailure");

                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showTJError(2);
                        }
                    });
                }
            }

            @Override
            public void onContentDismiss(TJPlacement place) {
                Util.log("Reward: Tapjoy: onContentDismiss");
            }

            @Override
            public void onPurchaseRequest(TJPlacement place, TJActionRequest request, String productId) {
                Util.log("Reward: Tapjoy: onPurchaseRequest");
            }

            @Override
            public void onRewardRequest(TJPlacement place, TJActionRequest request, String itemId, int quantity) {
                Util.log("Reward: Tapjoy: onRewardRequest");
            }

            @Override
            public void onContentReady(TJPlacement place) {
                // Content is shown only when ready; if it is not ready, nothing is shown and code
                // 12 is not sent from here.
                if (place.isContentReady()) {
                    Util.log("Reward: Tapjoy: onRequestSuccess: isContentReady: true");

                    // 広告表示
                    place.showContent();

                    // ダイアログを消す
                    exif.executeAsync(12, 0);
                } else {
                    Util.log("Reward: Tapjoy: onRequestSuccess: isContentReady: false");
                }
            }

            @Override
            public void onContentShow(TJPlacement place) {
                Util.log("Reward: Tapjoy: onContentShow");
            }

            @Override
            public void onClick(TJPlacement place) {
                Util.log("Reward: Tapjoy: onClick");
            }
        });

        // Starts the request; the outcome arrives only through the listener callbacks above.
        p.requestContent();
    }

    private void showTJError(int num) {
        if (exif == null) {
            return;
        }

        // ダイアログを消す
        exif.executeAsync(12, 0);

        String message;
        // num 1 is the no-content case from onRequestSuccess; any other value, as 2 from
        // onRequestFailure, gets the generic request-failure text.
        if (num == 1) {
            message = getString("ui3_tj_error_message1");
        } else {
            message = getString("ui3_tj_error_message2");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(exif.getActivity());
        builder.setTitle(getString("ui3_tj_error_title"));
        builder.setMessage(message);
        // Not cancelable, so the dialog closes only through the OK button.
        builder.setCancelable(false);
        builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void actionCompleteTJ() {
        if (exif == null) {
            return;
        }

        // Reached only from checkUrl when a page URL carries event_tj2=yes.
        String action_id = getString("tapjoy_cpe_action_id");
        Tapjoy.actionComplete(action_id);
    }

    public void checkUrl(String url) {
        // url must be non-null, since contains is called on it first; a URL without "event_"
        // returns before any work.
        if (!url.contains("event_") || exif == null) {
            return;
        }

        // With customerId 42 and app 3, the event_aj2 branch sends code 102 and the URL ending in
        // id=42&apk=apk3&event=event_aj2.
        String adjust_url = "http://app-server.example/adjust.php?os=android&id=" + customerId + "&apk=apk" + app + "&event=event_aj";

        // Only the first matching test runs, so a URL holding both event_tj2=yes and event_aj1=yes
        // only reports Tapjoy; each host code is 100 plus the event number, as 115 for 15 and 200
        // for 100.
        if (url.contains("event_tj2=yes")) {
            actionCompleteTJ();
        } else if (url.contains("event_aj1=yes")) {
            exif.executeAsync(101, adjust_url + "1");
        } else if (url.contains("event_aj2=yes")) {
            exif.executeAsync(102, adjust_url + "2");
        } else if (url.contains("event_aj3=yes")) {
            exif.executeAsync(103, adjust_url + "3");
        } else if (url.contains("event_aj4=yes")) {
            exif.executeAsync(104, adjust_url + "4");
        } else if (url.contains("event_aj11=yes")) {
            exif.executeAsync(111, adjust_url + "11");
        } else if (url.contains("event_aj12=yes")) {
            exif.executeAsync(112, adjust_url + "12");
        } else if (url.contains("event_aj13=yes")) {
            exif.executeAsync(113, adjust_url + "13");
        } else if (url.contains("event_aj14=yes")) {
            exif.executeAsync(114, adjust_url + "14");
        } else if (url.contains("event_aj15=yes")) {
            exif.executeAsync(115, adjust_url + "15");
        } else if (url.contains("event_aj100=yes")) {
            exif.executeAsync(200, adjust_url + "100");
        }
    }

    //---------------------------------------------------------
    // Adjust
    //---------------------------------------------------------
    public void trackEventAJ(int num) {
        if (exif == null) {
            return;
        }

        Util.log("Reward: trackEventAJ(" + num + ")");

        // Adjust event token
        String event_token = getString("adjust_event_token" + num);

        AdjustEvent ae = new AdjustEvent(event_token);
        // The token is sent both as the event token and as the event_id callback parameter, with
        // the customer id as text.
        ae.addCallbackParameter("event_id", event_token);
        ae.addCallbackParameter("customer_id", String.valueOf(customerId));

        Adjust.trackEvent(ae);
    }

    //---------------------------------------------------------
    // Maio
    //---------------------------------------------------------
    private String getVideoUrl(int adtype) {
        if (adtype == 1) {
            // Resets the videoId field itself, so the zero also holds for later calls until
            // setVideoId runs again.
            videoId = 0;
        }

        int xor = 0x36614A4E;
        int mod = 0x7FFFFFFF;
        int ver = getVersion();

        // Each value is masked with 0x7FFFFFFF, which clears the sign bit, then XORed with the
        // constant; toHexString adds no padding, so adtype 1 becomes "36614a4f".
        String s_adtype = Integer.toHexString((adtype & mod) ^ xor);
        String s_videoid = Integer.toHexString((videoId & mod) ^ xor);
        String s_userid = Integer.toHexString((customerId & mod) ^ xor);
        String s_app = Integer.toHexString((app & mod) ^ xor);
        String s_ver = Integer.toHexString((ver & mod) ^ xor);

        // Field 04 is a fixed hex string, not taken from any field.
        return "http://app-server.example/lib/maio.php" +
                "?param=01:" + s_adtype +
                "_02:" + s_videoid +
                "_03:" + s_userid +
                "_04:" + Integer.toHexString(0x36614A4F) +
                "_05:" + s_app +
                "_06:" + s_ver;
    }

    private int getVersion() {
        int version_default = 568;
        int version = version_default;

        if (exif == null) {
            return version;
        }

        try {
            Activity activity = exif.getActivity();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            // Used only when packageInfo is null, which would give 600.
            String versionName = "6.0.0";
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }

            // Removes the dots and reads the digits as one number, so "5.6.8" gives 568 and
            // "1.10.2" gives 1102.
            String value = versionName.replaceAll("\\.", "");
            version = Integer.parseInt(value);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }

        return version;
    }

    private void showVideoError() {
        if (exif == null) {
            return;
        }

        // ダイアログを消す
        exif.executeAsync(12, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(exif.getActivity());
        builder.setTitle(getString("ui3_tj_error_title"));
        builder.setMessage(getString("maio_error"));
        builder.setCancelable(false);
        builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ダイアログを消す
                exif.executeAsync(12, 0);

                dialog.dismiss();
            }
        });
        builder.show();
    }
}
