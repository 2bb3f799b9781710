/*
 * Builds query URLs on one server base for a unit's status, the online count, images and
 * end-of-match results, and runs each instance method's request on a new background thread so the
 * caller never blocks. Answers go back by writing into the given TETDataUnit, through
 * TETUnitSetup, or by calling the activity, which also supplies the own unit, the unit list, the
 * version number and the game setting. Bitmaps that change a view are posted to the activity's
 * handler. Sending a result first requests deletion of the own unit's game-server entry, then
 * sends the encoded result, in that order on one thread.
 */
package jp.peldavio.tet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.Util;

/**
 * HTTP通信（ステータス、オンライン確認、画像、リザルト）
 */
public class TETHttp {

    private static final String URL_PELDAVIO = "https://api.example";
    private static final String URL_STATUS = URL_PELDAVIO + "/api/status_get.php";
    private static final String URL_ONLINE_COUNT = URL_PELDAVIO + "/api/online_count.php";
    private static final String URL_RESULT_BOSS = URL_PELDAVIO + "/api/vs_result_boss.php";
    private static final String URL_RESULT_GROUP = URL_PELDAVIO + "/api/vs_result_group.php";
    private static final String URL_RESULT_ARMY = URL_PELDAVIO + "/api/vs_result_gun.php";
    private static final String URL_DELETE_DATA = URL_PELDAVIO + "/udp/delete_data.php";

    /**
     * XOR mask that sendResult applies to every result parameter after its sign bit is cleared.
     */
    private static final int KEY = 0x36614a4e;

    /** 2 グループ, 3 ボス, 4 軍団 */
    private final int type;
    /** ゲーム番号 */
    private final int gameNo;
    /**
     * Source of the own unit, the unit list and the game setting, and the receiver of the
     * online-count, background and result callbacks.
     */
    private final TETActivityBase activity;

    public TETHttp(int type, int gameNo, TETActivityBase activity) {
        this.type = type;
        this.gameNo = gameNo;
        this.activity = activity;
    }

    /**
     * ステータス取得（JSON）。statusDataが作られる。
     */
    public void getStatus(final TETDataUnit unit) {
        // The own flag is added only for the player's own unit, and json=on is always sent, so the
        // answer is the text that setStatusJson stores.
        final String url = URL_STATUS + "?id=" + unit.userId + "&game=" + gameNo + "&game2=" + type
                + (unit.isMy ? "&own=yes" : "") + "&json=on";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = Util.sendRequest(url);
                if (json == null) return;
                unit.setStatusJson(json);
                // Runs on the worker thread: the JSON is stored before createStatusData builds
                // statusData from it, so the two setters must keep this order.
                unit.setStatusData(unit.createStatusData());
            }
        }).start();
    }

    /**
     * オンライン確認。0の時は失敗
     */
    public void getOnlineCount(final TETDataUnit unit) {
        final String url = URL_ONLINE_COUNT + "?id=" + unit.userId + "&game=" + gameNo + "&game2=" + type
                + "&game_id=" + unit.resultId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = Util.sendRequest(url);
                if (res == null) return;
                try {
                    // The answer is trimmed before parsing, so a trailing newline still parses;
                    // text that is not a number is only logged, and the activity is not called.
                    activity.onlineCountSuccessCheck(Integer.parseInt(res.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * モンスター画像
     */
    public void getMonsterImg(final TETDataUnit unit) {
        // chrImgUrl is appended directly to the base, so it is expected to start with a slash.
        final String url = URL_PELDAVIO + unit.chrImgUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = getImageBitmap(url);
                // Called on the worker thread, and only when the download decoded.
                if (bmp != null) TETUnitSetup.setImgMonsterChar(unit, bmp);
            }
        }).start();
    }

    /**
     * 背景画像
     */
    public void getBackImg(final String path) {
        final String url = URL_PELDAVIO + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = getImageBitmap(url);
                if (bmp == null) return;
                // The bitmap arrives on a worker thread, so the stage is updated from a task
                // posted to the activity's handler; viewStage is checked when the task runs, since
                // it may be gone by then.
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.viewStage != null) activity.viewStage.screenBackSetImg(bmp);
                    }
                });
            }
        }).start();
    }

    /**
     * リザルト送信（ボス）
     */
    public void getResultBoss(int result, int point) {
        TETDataUnit my = activity.tetMy;
        // Activities other than TETActivityBoss send boss number 0.
        int bossNum = activity instanceof TETActivityBoss ? ((TETActivityBoss) activity).bossNum : 0;
        sendResult(URL_RESULT_BOSS, gameNo, my.resultId, my.userId, result, point,
                activity.getVersionNum(), 1, bossNum, activity.gameSetting);
    }

    /**
     * リザルト送信（グループ）：他の3人のID（CPUは0）、CPU数、アイテムポイント
     */
    public void getResultGroup(int result) {
        TETDataUnit my = activity.tetMy;
        // Up to three other players; slots stay 0 when fewer units exist, and CPU units are also
        // sent as 0.
        int[] others = new int[3];
        int n = 0;
        int cpuCount = 0;
        for (TETDataUnit u : activity.tetUnitData) {
            if (u.isCpu) cpuCount++;
            // CPU units are counted before this skip, so the own unit adds to cpuCount if it is a
            // CPU, and units past the third other player still count. Example: units [own, id 7,
            // CPU, id 9] give others {7, 0, 9} and cpuCount 1.
            if (u.isMy || n >= others.length) continue;
            others[n++] = u.isCpu ? 0 : u.userId;
        }
        // Order on the wire: game, result id, user, result, CPU count, then the second, third and
        // first other players, then the MVP item.
        sendResult(URL_RESULT_GROUP, gameNo, my.resultId, my.userId, result, cpuCount,
                others[1], others[2], others[0], my.mvpItem);
    }

    /**
     * リザルト送信（軍団）
     */
    public void getResultArmy(int result, int point) {
        TETDataUnit my = activity.tetMy;
        int armyId = 0;
        int enemyArmyId = 0;
        if (activity instanceof TETActivityArmy) {
            armyId = ((TETActivityArmy) activity).myArmyId;
            enemyArmyId = ((TETActivityArmy) activity).enemyArmyId;
        }
        // Unlike the boss and group results, no game number is sent, so the result id is parameter
        // 01.
        sendResult(URL_RESULT_ARMY, my.resultId, my.userId, result, point, activity.getVersionNum(), 1,
                armyId, enemyArmyId, activity.gameSetting);
    }

    /**
     * Each parameter becomes "NN:hex", with NN its one-based position after a leading 0, joined by
     * underscores; three values give "?param=01:h1_02:h2_03:h3". The 0x7fffffff mask clears the
     * sign bit first, so -1 is encoded as 0x7fffffff XOR KEY. The prefix is a literal 0 followed
     * by i + 1, so a tenth parameter would be written "010".
     */
    private void sendResult(String urlResult, int... p) {
        // 符号ビットを落としてXOR
        StringBuilder sb = new StringBuilder(urlResult);
        sb.append("?param=");
        for (int i = 0; i < p.length; i++) {
            if (i > 0) sb.append('_');
            sb.append('0').append(i + 1).append(':');
            sb.append(Integer.toHexString((p[i] & 0x7fffffff) ^ KEY));
        }
        final String url = sb.toString();
        TETDataUnit my = activity.tetMy;
        //ゲームサーバー情報削除
        final String urlDelete = URL_DELETE_DATA + "?cid=" + my.userId + "&port_num=" + my.portNum;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The delete request's answer is ignored; the result is sent only after it
                // returns.
                Util.sendRequest(urlDelete);
                String res = Util.sendRequest(url);
                // Receives whatever sendRequest returned for the result, null included.
                activity.showDailyDiaLog(res);
            }
        }).start();
    }

    /**
     * 画像のダウンロード
     */
    public static Bitmap getImageBitmap(String url) {
        try {
            // The URL passes through ServerSetting.url before opening. Any exception, including a
            // network or malformed-URL failure, is logged and yields null; BitmapFactory also
            // returns null for data it cannot decode, so callers check for null.
            InputStream is = new URL(ServerSetting.url(url)).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
