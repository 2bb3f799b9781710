/*
 * Runs the item deck screen. onCreate reads the session id from the launching intent and the BGM
 * and SE flags from the "config" preferences, loads sounds to match those flags, and places an
 * ItemDeckView sized to a fixed width-to-height ratio. The view calls back into playBgm,
 * setBgmVolume, playSE and the dialog methods. Dialogs are built and shown through a Handler
 * created in onCreate. exitGame is the shared shutdown path, reached from onDestroy,
 * onUserLeaveHint, the Back key and dialog buttons, so it can run more than once and null-checks
 * everything it releases.
 */
package jp.peldavio.itemdeck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * アイテムデッキアクティビティ
 */
public class ItemDeckActivity extends Activity {

    /**
     * LibHTTP reads this through the view to build the item request. It is null when the launching
     * intent carries no "sessionId" extra.
     */
    String sessionId;
    /**
     * When false no MediaPlayer is created, and playBgm and setBgmVolume do nothing. configSe does
     * the same for the SoundPool and playSE.
     */
    private boolean configBgm;
    private boolean configSe;

    private ItemDeckView mView;

    private MediaPlayer mBgm;
    private Handler mHandler;

    //SE用(複数再生用)
    private static final int MAX_SE = 9;
    private SoundPool mSoundPool;
    /**
     * Holds the sample id returned by SoundPool.load for each SE_* index. It stays all zeros when
     * SE is disabled.
     */
    private int[] mSeId = new int[MAX_SE];
    //SE用ID
    final int SE_BUTTON = 0;
    /**
     * playSE takes one of these indices, 0 to MAX_SE-1. A value outside that range throws
     * ArrayIndexOutOfBoundsException on the array lookup.
     */
    final int SE_PUT_ITEM = 1;
    final int SE_SET_ITEM = 2;
    final int SE_POP1 = 3;
    final int SE_POP2 = 4;
    final int SE_POP3 = 5;
    final int SE_POP4 = 6;
    final int SE_POP5 = 7;
    final int SE_FLICK = 8;

    /**
     * リソースによって指定された名前を持つリソース識別子であるint値を返します。
     */
    public int getId(String name, String type) {
        Resources res = getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        return res.getIdentifier(name, type, getPackageName());
    }

    private void setTestParam() {
        sessionId = "SESSION_ID_PLACEHOLDER";
        configBgm = true;
        configSe = true;
    }

    /** 起動時に呼ばれる */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        sessionId = intent.getStringExtra("sessionId");

        //XMLからフラグを取得する
        SharedPreferences spref = getSharedPreferences("config", MODE_PRIVATE);
        // Both flags default to true when the preferences have never been written.
        configBgm = spref.getBoolean("bgmCheck", true);
        configSe  = spref.getBoolean("seCheck", true);
        Log.v("テスト","起動 sessionId = " + sessionId);

        //初期設定//
        loadSound();//サウンドの読み込み
        // loadSound has to run after the flags above are read, because it checks them to decide
        // what to create.
        mView = new ItemDeckView(this);
        mHandler = new Handler();

        //LinearLayoutを使用する。
        LinearLayout layout = new LinearLayout(this);

        //ビューを画面サイズに合わせる
        Display disp = getWindowManager().getDefaultDisplay();
        float scaleWidth  = (float)disp.getWidth();
        float scaleHeight = (float)disp.getHeight();

        //基準の縦横比(幅/高さ)
        float scaleUltimate = 0.64f;
        // Example: 1080x1920 gives 0.5625, which is not above 0.64, so the view fills the screen.
        // 1200x1600 gives 0.75, so horscaleHeight is 1024 and casW is 88. An 88-pixel blank View
        // is added first, and the view is limited to 1024 wide, which centres it in the default
        // horizontal layout.
        float scaleRatio = scaleWidth/scaleHeight;

        //ディスプレイが基準より横長(X軸が余る)場合は左側に余白を入れて幅を基準に合わせる
        if(scaleRatio > scaleUltimate){
            float horscaleHeight = scaleHeight*scaleUltimate;
            float casW = (scaleWidth - horscaleHeight)/2;
            LinearLayout.LayoutParams layoutParamsV = new LinearLayout.LayoutParams((int)casW, (int)scaleHeight);
            View viewV = new View(this);
            layout.addView(viewV,layoutParamsV);
            scaleWidth = horscaleHeight;
        }

        //Layoutの調整
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)scaleWidth, (int)scaleHeight);

        //mViewのレイアウトをLinearLayoutに適応
        layout.addView(mView, layoutParams);

        setContentView(layout);
    }

    /** アプリ起動時、またはメニューから復帰するときに呼ばれる */
    @Override
    public void onResume() {
        super.onResume();
    }

    /** アプリ終了時、またはメニュー表示時に呼ばれる */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** アクティビティ破棄時に呼ばれる */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // exitGame nulls the sound fields. A second call here, after Back or onUserLeaveHint
        // already ran it, therefore skips the releases.
        exitGame();
    }

    /** サウンドファイルの読み込み */
    private void loadSound() {
        Context cont = getApplicationContext();

        if(configBgm) {
            //BGMの読み込み
            mBgm = MediaPlayer.create(cont,getId("bgm7","raw"));
            mBgm.setLooping(true);//ループ再生
            mBgm.setVolume(0.6f,0.6f);
        }
        if(configSe) {
            //SEの読み込み(使用する場合)
            mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
            mSeId[SE_BUTTON] = mSoundPool.load(cont, getId("button_tb", "raw"), 0);
            mSeId[SE_PUT_ITEM] = mSoundPool.load(cont, getId("put_item", "raw"), 0);
            mSeId[SE_SET_ITEM] = mSoundPool.load(cont, getId("set_item", "raw"), 0);
            mSeId[SE_POP1] = mSoundPool.load(cont, getId("pop1", "raw"), 0);
            mSeId[SE_POP2] = mSoundPool.load(cont, getId("pop2", "raw"), 0);
            mSeId[SE_POP3] = mSoundPool.load(cont, getId("pop3", "raw"), 0);
            mSeId[SE_POP4] = mSoundPool.load(cont, getId("pop4", "raw"), 0);
            mSeId[SE_POP5] = mSoundPool.load(cont, getId("pop5", "raw"), 0);
            mSeId[SE_FLICK] = mSoundPool.load(cont, getId("flick_deck", "raw"), 0);
        }
    }

    /** アプリ終了時に実行する処理 */
    public void exitGame() {
        //サウンドの開放処理
        if (mBgm != null) {
            // stop is only called while playing. release is then called whatever the player's
            // state.
            if (mBgm.isPlaying()) {
                mBgm.stop();
            }
            mBgm.release();
            mBgm = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        //他の終了処理
        if(mView != null){
            // Lets the view see that the activity is shutting down.
            mView.releaseFlag = true;
        }

        //アクティビティを終了する。
        finish();
    }

    /** BGM再生 */
    public void playBgm() {
        if(configBgm) {
            // Only a track that is not already playing is started, so repeated calls leave current
            // playback alone.
            if (mBgm != null && mBgm.isPlaying() == false) {
                mBgm.start();
            }
        }
    }
    /** BGM音量操作 */
    public void setBgmVolume(float left,float right) {
        if(configBgm) {
            if (mBgm != null ) {
                mBgm.setVolume(left,right);
            }
        }
    }

    /**  SE再生 */
    public void playSE(int no) {
        if(configSe) {
            if (mSoundPool != null) {
                // Plays at full volume on both channels, with priority 0, no loop and normal rate.
                mSoundPool.play(mSeId[no], 1f, 1f, 0, 0, 1f);
            }
        }
    }

    /** ユーザーがアプリを離れる時に呼ばれる */
    @Override
    public void onUserLeaveHint(){
        // Pressing Home or otherwise leaving the screen ends the activity instead of keeping it in
        // the background.
        exitGame();
    }

    /** キーが押された時に呼ばれるメソッド */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        //押されたキーがBackキーだった場合
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // When the view reports a changed slot, the user is asked to confirm leaving unsaved.
            // Otherwise the activity exits at once. Returning true consumes Back in both branches,
            // so the default finish never runs.
            if (mView != null && mView.changeDeckSlotFlag == true) {
                createSaveCheckDialog();
            }
            else {
                exitGame();
            }
            return true;
        }
        return false;
    }

    /** ゲーム終了確認ダイアログ */
    public void createSaveCheckDialog(){
        //選択された時
        DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                //アクティビティを終了する。
                exitGame();
            }
        };
        // NO only closes the dialog and the screen stays open.
        DialogInterface.OnClickListener noInterFace = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            }
        };

        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ItemDeckActivity.this);
        // Building and showing is posted to the Handler, so it runs on the thread that created it
        // in onCreate, after the current message.
        mHandler.post(new Runnable() {
            public void run() {
                //タイトル
                dlgBuilder.setTitle("警告");
                //ダイアログメッセージ
                dlgBuilder.setMessage("デッキ情報が保存されておりませんが、本当に終了しますか？");
                //ダイアログを閉じれるかどうかのフラグ
                dlgBuilder.setCancelable(false);
                //ダイアログ表示
                dlgBuilder.setPositiveButton("YES", yesInterFace);
                //ダイアログ表示
                dlgBuilder.setNegativeButton("NO", noInterFace);

                final AlertDialog dialog = dlgBuilder.create();
                // Together with setCancelable(false), this makes a button press the only way to
                // dismiss the dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /** 各種エラー表示ダイアログ */
    public void errorEndDialog(){
        //選択された時
        DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                //アクティビティを終了する。
                exitGame();
            }
        };

        // Its single OK button always ends the activity.
        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ItemDeckActivity.this);
        mHandler.post(new Runnable() {
            public void run() {
                //タイトル
                dlgBuilder.setTitle("エラー");
                //ダイアログメッセージ
                dlgBuilder.setMessage("通信状況を確認する。またはログインし直してください。");
                //ダイアログを閉じれるかどうかのフラグ
                dlgBuilder.setCancelable(false);
                //ダイアログ表示
                dlgBuilder.setPositiveButton("OK", yesInterFace);

                final AlertDialog dialog = dlgBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /** ガチャ３ページ誘導ダイアログ */
    public void createGacha3Dialog(){
        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ItemDeckActivity.this);

        //画像を大きくするにはscaleTypeとAdjustViewBoundsを指定する。
        int gacha3Id = getId("gacha3b","drawable");
        // The bitmap is decoded on the calling thread before the dialog is posted.
        Bitmap bImg = BitmapFactory.decodeResource(getResources(), gacha3Id);

        final ImageView iv = new ImageView(this);
        iv.setImageBitmap(bImg);
        // FIT_XY combined with adjustViewBounds stretches the image to fill the dialog's view
        // area.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAdjustViewBounds(true);

        mHandler.post(new Runnable() {
            public void run() {
                //タイトル
                dlgBuilder.setTitle("アイテムを所持していません！" + "\n" + "さっそくガチャⅢでGETしよう♪");
                //ダイアログを閉じれるかどうかのフラグ
                dlgBuilder.setCancelable(false);
                //画像
                dlgBuilder.setView(iv);
                //ダイアログ表示
                dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //ガチャ3ページへ遷移する
                        try {
                            // Any failure in the class lookup or intent setup falls back to a
                            // plain finish, with no navigation.
                            finishActivityNextGacha3Page();
                        }
                        catch(Exception e){
                            finish();
                        }
                    }
                });

                final AlertDialog dialog = dlgBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    private void finishActivityNextGacha3Page() throws Exception{
        String className = getClassName();

        //クラスを読み込む
        Class activityClass = Class.forName(className);
        Intent intent = new Intent(this.getApplicationContext(),activityClass);

        //ページ遷移
        intent.setAction("loadUrl");
        // If the target activity already exists in the task, the activities above it are cleared
        // and it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("loadUrl", "/member/gacha3.php"); //ガチャ３ページへ遷移
        startActivity(intent);
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // stringリソースから遷移先のクラス名を取得する
    // アプリIDもstringリソースから取得する
    ////////////////////////////////////////////////////////////////////////////////////
    private String getString(String name){
        // This overload resolves the string by resource name. An unknown name gives id 0, and
        // getString then throws Resources.NotFoundException.
        return getResources().getString(getId(name, "string"));
    }

    /**
     * Example: app "1" with classicCheck never saved defaults to true, giving package_name +
     * ".UI1MainActivity". A non-numeric "app" string throws NumberFormatException, which the
     * dialog's catch handles.
     */
    private String getClassName() {
        String packageName = this.getString("package_name");
        int app = Integer.parseInt(this.getString("app"));

        if (app == 1) {
            //classic指定に依存する
            SharedPreferences spref = getSharedPreferences("config", MODE_PRIVATE);
            boolean classicCheck = spref.getBoolean("classicCheck", true);

            if (classicCheck == true) {
                return packageName + "." + "UI1MainActivity";
            } else {
                return packageName + "." + "UI2MainActivity";
            }
        } else if (app == 2) {
            return packageName + "." + "UI2MainActivity";
        } else {
            //その他
            return packageName + "." + this.getString("main_class");
        }
    }
}
