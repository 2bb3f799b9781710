/*
 * Loads one looping BGM track and a fixed table of sound effects, then plays them by number. The
 * constructor reads the bgmCheck and seCheck settings once; loadSound creates the player or the
 * pool only for an enabled setting that has nothing loaded yet. playSE looks its number up in the
 * ids that loadSound stored, and doRelease frees both, after which play calls do nothing. The
 * loading and playing methods are synchronized so the background load cannot overlap them.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * BGMとSEの管理。設定(config)のbgmCheck/seCheckが切なら鳴らさない。
 */
public class TETSound {

    /**
     * playSEの番号からrawの名前（null は未使用）。
     */
    private static final String[] SE_NAME = {
            null,
            "se08",             // 1 ボタン
            "change_target_rb", // 2 ターゲット変更
            "se72",             // 3 ボックスを開く
            "jingle13",         // 4 勝利
            "jingle14",         // 5 敗北
            "decision9",        // 6 行動ゲージ最大・連撃
            "se83",             // 7 スキルゲージ最大・攻撃アップ
            "se18",             // 8 ダメージ・炎・爆弾パネル
            "se63",             // 9 死亡
            "def_rb",           // 10 シールド・バリア・防御アップ
            "se47",             // 11 回復・リバイブ
            "charge2_rb",       // 12 ゲージ回復
            "attack_rb",        // 13 攻撃
            "charge_rb",        // 14 協力・警告の溜め
            "se24",             // 15 通常攻撃・剣
            "se48",             // 16 必殺
            "se25",             // 17 毒・弱体
            "se32",             // 18 雷
            "se44",             // 19 雷撃の光・必殺の追加音
            "se18",             // 20 爆発
            "se06",             // 21 レーザー
            "se58",             // 22 スキル使用
            "se84",             // 23 光・強化
            "se02",             // 24 全体変化・風
            "se10",             // 25 警告
            "se87",             // 26 回避
            "se71",             // 27 ブロック・樽
            "boyon1",           // 28 バウンド
            "se103",            // 29 スピードアップ
            "se27",             // 30 ワープ
            "se37",             // 31 ジャンプ
            null,
            null,
            null,
            "se50",             // 35 落下攻撃
    };

    /**
     * Maximum number of effects the SoundPool plays at once.
     */
    private static final int MAX_STREAMS = 10;

    private final boolean isBgm;
    private final boolean isSe;

    private MediaPlayer bgm;
    private SoundPool soundPool;
    /**
     * Sound ids parallel to SE_NAME; an entry stays 0 for a null name or a missing raw resource,
     * and playSE treats 0 as "nothing to play".
     */
    private final int[] seId = new int[SE_NAME.length];

    public TETSound(TETActivityBase activity) {
        SharedPreferences sp = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Both settings default to on when never saved.
        isBgm = sp.getBoolean("bgmCheck", true);
        isSe = sp.getBoolean("seCheck", true);
    }

    /**
     * BGMとSEの読み込み（AsyncTaskから呼ぶ）
     */
    synchronized void loadSound(String bgmRawName, TETActivityBase activity) {
        Context context = activity.getApplicationContext();
        String packageName = context.getPackageName();
        if (isBgm && bgm == null) {
            int id = context.getResources().getIdentifier(bgmRawName, "raw", packageName);
            // A name with no raw resource gives id 0 and no BGM; MediaPlayer.create may also
            // return null.
            if (id != 0) {
                bgm = MediaPlayer.create(context, id);
                if (bgm != null) bgm.setLooping(true);
            }
        }
        if (isSe && soundPool == null) {
            soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            // Numbers 8 and 20 name the same file but are loaded as two separate sounds.
            for (int i = 0; i < SE_NAME.length; i++) {
                if (SE_NAME[i] == null) continue;
                int id = context.getResources().getIdentifier(SE_NAME[i], "raw", packageName);
                // SoundPool loads in the background, so an effect played right after this may not
                // sound yet.
                if (id != 0) seId[i] = soundPool.load(context, id, 1);
            }
        }
    }

    public synchronized void playBgm() {
        if (bgm != null) bgm.start();
    }

    public synchronized void bgmVolumeDown() {
        if (bgm != null) bgm.setVolume(0.2f, 0.2f);
    }

    public void playSE(int se) {
        playSE(se, 0.8f);
    }

    public synchronized void playSE(int se, float volume) {
        // Silent when effects are off, not yet loaded, out of the table's range, or left unloaded.
        if (soundPool == null || se < 0 || se >= seId.length || seId[se] == 0) return;
        // Priority 0, no loop, normal rate.
        soundPool.play(seId[se], volume, volume, 0, 0, 1f);
    }

    public synchronized void doRelease() {
        if (bgm != null) {
            // Stops only a playing track, then releases and nulls it so later calls skip it and
            // loadSound could create it again.
            if (bgm.isPlaying()) bgm.stop();
            bgm.release();
            bgm = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
