/*
 * Reads connection data for two chat users from the launching intent and sound settings from the
 * "config" preferences. It then builds a screen with a MainView above a text box and send button,
 * centred and letterboxed so the width is at most 0.64 of the height. Text is handed to
 * MainView.sendMsg only while its scene is 2. Images come from a gallery-or-camera chooser, are
 * downscaled, and go to MainView.sendImg. Sound objects are released in exitGame, which also stops
 * MainView's UDP and sets its releaseFlag so surface teardown calls release. Dialogs and toasts
 * are posted through a Handler made in onCreate, so they show on the UI thread.
 */
package jp.peldavio.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	/**
	 * Index into mSeId; loadSound stores the id of the "se8" raw sound in this slot.
	 */
	static final int SE_BTN = 0;

	/**
	 * Target length in pixels for the longer side of a picked image before it is sent.
	 */
	private static final float MAX_IMG_SIZE = 500.0f;
	/**
	 * Size of mSeId and the maximum number of streams given to the SoundPool.
	 */
	private static final int MAX_SE = 1;
	/**
	 * Request code for the image chooser; onActivityResult ignores every other code.
	 */
	private static final int INTENT_RESULT_IMG = 0;

	/**
	 * Each array must hold at least two entries, index 0 and 1, or the logging loop in onCreate
	 * and MainView.initData throw.
	 */
	int[] userId;
	String[] globalIp;
	String[] localIp;
	int[] portNum;

	private Handler mHandler;
	/**
	 * Non-null while a createDialog dialog is open, so a second call is dropped; the dialog's
	 * button resets it to null.
	 */
	private AlertDialog.Builder mDlgBuilder;
	private MainView mMainView;

	//BGM
	private MediaPlayer mBgm;
	//SE
	private SoundPool mSoundPool;
	private int[] mSeId = new int[MAX_SE];

	//EdutText
	private EditText mEditText;

	/**
	 * Read once in onCreate, defaulting to true; playback methods do nothing when the flag is
	 * false.
	 */
	private boolean configBgm;
	private boolean configSe;

	//ギャラリー用
	private Uri pictureUri;

	/**
	 * Looks up a resource id by name and type in this package; Resources.getIdentifier returns 0
	 * when no such resource exists.
	 */
	public int getId(String name, String target){
		int i;
		Resources r = getResources();

		i = r.getIdentifier(name,target,getPackageName());
		return i;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//インテントを受け取る。
		Intent intent = getIntent();
		// A missing extra leaves the field null, and the loop below then throws a
		// NullPointerException.
		userId =intent.getIntArrayExtra("userId");
		globalIp =intent.getStringArrayExtra("globalIp");
		localIp =intent.getStringArrayExtra("localIp");
		portNum =intent.getIntArrayExtra("port");
		for(int i =0;i<2;i++){
			Log.v("テスト","Id ="+userId[i]);
			Log.v("テスト","globalIp ="+globalIp[i]);
			Log.v("テスト","localIp ="+localIp[i]);
			Log.v("テスト","port ="+portNum[i]);
		}

		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		configBgm = sp.getBoolean("bgmCheck", true);
		configSe = sp.getBoolean("seCheck", true);

		// Must come after configSe is read, because loadSound creates the pool only when sound
		// effects are enabled.
		loadSound();

		// ソフトキーボードを隠す。
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//	 UIスレッドのインスタンス
		mHandler = new Handler();

		//縦幅から1300/800の比率に変更したい
		//現状横幅を800として設計している
		mMainView = new MainView(this);
		//大本
		LinearLayout linearLayout0 = new LinearLayout(this);
		linearLayout0.setOrientation(LinearLayout.HORIZONTAL);

		//ボタン類不可視領域
		LinearLayout linearLayout1 = new LinearLayout(this);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);

		//ボタン類配置スペース
		LinearLayout linearLayout2 = new LinearLayout(this,null);
		linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

		//画面サイズ取得
		Display disp = getWindowManager().getDefaultDisplay();
		float w ,h = 0;
		float dispW = disp.getWidth();
		float dispH = disp.getHeight();
		//画面版サイズ25dp
		float PIXEL = (getResources().getDisplayMetrics().density)*25;
		// Space reserved at the top of the screen: 25 dp rounded up to whole pixels, e.g. 75 px at
		// density 3.0, subtracted from the height below.
		PIXEL=(float) Math.ceil(PIXEL);
		//25デバイスピクセル算出
		dispH -= PIXEL;



		float dispAR = dispW/dispH;
		//画面の幅の上限比率
		float gameAR = 0.64f;
		// Wider screens get side margins: at 1920x1200 with density 1, dispH is 1175, the ratio is
		// 1.63 > 0.64, so w = 752 and each side gap is (1920-752)/2 = 584.
		if( gameAR < dispAR){
			w= dispH* gameAR;
			h = dispH;
			float side = (dispW - w)/2;

			//左側の余白
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)side,(int)h);

			View v= new View(this);
			// Only the left gap is added as an empty view; the content width w leaves the right
			// side empty.
			linearLayout0.addView(v,lp);
		}
		else{
			w = dispW;
			h = dispH;
		}
		mEditText = new EditText(this);
		// The text box takes four fifths of the content width and the button the remaining fifth.
		mEditText.setWidth((int) (w/5f*4f));
		mEditText.setHint("メッセージを入力");

		InputFilter[] editFilters = new InputFilter[1];
		// Caps input at 48 characters.
		editFilters[0] = new InputFilter.LengthFilter(48);
		mEditText.setFilters(editFilters);

		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
				public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard when the text box loses focus.
				if(hasFocus == false){
					InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		Button button = new Button(this);
		button.setText("送信");
		button.setWidth((int)(w/5f));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//タップ判定
				if(mMainView.scene==2){
					String strMsg =mEditText.getText().toString();
					// The box is cleared before the send, and an empty box still calls sendMsg
					// with an empty string.
					mEditText.setText("");

					mMainView.sendMsg(strMsg);
				InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				else{
					createDialog("エラー", "未接続です", "閉じる");
				}
			}
		});


		linearLayout2.addView(mEditText);
		linearLayout2.addView(button);

		LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.WRAP_CONTENT,
			    LinearLayout.LayoutParams.WRAP_CONTENT);
				// Weight 1 lets MainView take all height left over after the input row.
				weight.weight =1;
		linearLayout1.addView(mMainView,weight);
		linearLayout1.addView(linearLayout2);
		linearLayout0.addView(linearLayout1,new LinearLayout.LayoutParams((int)w,(int)h));

		setContentView(linearLayout0);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// アプリ終了時
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases sound and network objects when the activity is destroyed, including after the
		// back-key dialog calls finish.
		exitGame();
	}

	public void closeKeyBoard(){
  		InputMethodManager inputMethodMgr = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodMgr.hideSoftInputFromWindow(mMainView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// ゲーム終了
	public void exitGame() {

		// Stops UDP, then frees the media player and sound pool and nulls them, so later play
		// calls become no-ops.
		if (mMainView.libUDP !=null){
			mMainView.libUDP.killUDP();
		}
		if (mBgm != null) {
			if (mBgm.isPlaying()) {
				mBgm.stop();
			}
			mBgm.release();
			mBgm = null;
		}
		if (mSoundPool != null){
			mSoundPool.release();
			mSoundPool = null;
		}
		// Tells MainView's surfaceDestroyed to run its release step.
		mMainView.releaseFlag = true;
		finish();
	}

	// BGM再生
	public void playBGM() {
		if (configBgm == true) {
			if (mBgm != null) {
				mBgm.start();
			}
		}
	}

	// BGM音量
	public void setVolumeBGM(float lv, float rv) {
		if (configBgm == true) {
			if (mBgm != null) {
				mBgm.setVolume(lv, rv);
			}
		}
	}

	// SE再生
	public void playSE(int id) {
		if (configSe == true) {
			if (mSoundPool != null) {
				// Plays at 0.8 volume on both channels, priority 0, no loop, normal rate; id must
				// be below MAX_SE.
				mSoundPool.play(mSeId[id], 0.8f, 0.8f, 0, 0, 1.0f);
			}
		}
	}

	public void playBigSE(int id) {
		if (configSe == true) {
			if (mSoundPool != null) {
				// Same as playSE but at full volume.
				mSoundPool.play(mSeId[id], 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}


	public void pushSendImg () {
		// Android M（バージョン6.0以降）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android 6.0 and later, the chooser opens only after the storage permission check.
			requestPermission();
		}
		else{
			callGallery();
		}
	}

	// ギャラリー呼び出し
	private void callGallery() {
		Log.v("テスト","ギャラリー呼び出し");

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		// An empty MediaStore entry is created up front so the camera option has a target.
		// onActivityResult deletes it unless the camera wrote to it.
		String pictureName = System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, pictureName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		Intent chooser = Intent.createChooser(intent, "Select Image");
		// The camera intent is offered alongside the gallery apps in the same chooser.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
		startActivityForResult(chooser, INTENT_RESULT_IMG);
	}
	private void requestPermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED) {
			callGallery();

		} else {
			// Matched by onRequestPermissionsResult, which opens the chooser when the permission
			// is granted.
			int requestCode = 1;

			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 1) {
			// An empty result array is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callGallery();

			} else {
				Resources r = getResources();
				// Ids are looked up by name through getId; the dialog's button only dismisses it.
				int iconId = getId("ic_launcher","drawable");
				int appNameId = getId("appName","string");
				int closeId = getId("close","string");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(iconId)
					.setTitle(r.getString(appNameId))
					.setMessage("ギャラリーへのアクセスを許可して下さい")
					.setPositiveButton(r.getString(closeId),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
					.show();
			}
		}
	}

	public void pushSaveLogText(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Opens a share sheet with the chat log text from UserMsg.
		intent.putExtra( Intent.EXTRA_TEXT,mMainView.userMsg.makeLogText());
		startActivity(intent);
	}

	//ギャラリーから画像選択時
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == INTENT_RESULT_IMG) {
			try {

				// On cancel, the unused camera placeholder is removed from MediaStore.
				if (resultCode != RESULT_OK) {
					if (pictureUri != null) {
						getContentResolver().delete(pictureUri, null, null);
						pictureUri = null;
					}
					return;
				}

				// A result with no data is taken to mean the camera wrote to pictureUri.
				Uri uri = (intent == null || intent.getData() == null ? pictureUri : intent.getData());
				// A gallery pick returns a different URI, so the camera placeholder is deleted.
				if (pictureUri != null && !pictureUri.equals(uri)) {
					getContentResolver().delete(pictureUri, null, null);
				}
				pictureUri = null;
				// Reads the file path from the DATA column; document-provider URIs can return null
				// here, which the branch below handles.
				String[] columns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(uri, columns, null, null, null);
				String path;
				try {
					c.moveToFirst();
					path = c.getString(0);
				} finally {
					c.close();
				}
				if (path == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Uses the last ":"-separated part of the document id as the MediaStore
						// _ID, e.g. "image:42" gives "42".
						String[] pathData = DocumentsContract.getDocumentId(intent.getData()).split(":");
						String selection = MediaStore.Images.Media._ID + "=?";
						String[] selectionArgs = { pathData[pathData.length - 1] };
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							proj, selection, selectionArgs, null);
						try {
							cursor.moveToFirst();
							path = cursor.getString(0);
						} finally {
							cursor.close();
						}
					}
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the dimensions; a size of 0 or below means the file
				// could not be decoded, and the method returns without sending.
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				int width = options.outWidth;
				int height = options.outHeight;
				if (width <= 0 || height <= 0) {
					return;
				}

				float side = width > height ? (float) width : height;
				float scale = side / MAX_IMG_SIZE;
				// The sample size is the truncated ratio of the long side to 500: 3000x2000 gives
				// 6, while 800 gives 1.6, so 1 and a full decode.
				options.inSampleSize = (int) scale;
				options.inJustDecodeBounds = false;
				if (options.inSampleSize > 1) {
					bitmap = BitmapFactory.decodeFile(path, options);
				}
				else {
					bitmap = BitmapFactory.decodeFile(path);
				}

				mMainView.sendImg(bitmap);

			} catch (Exception e) {
				// Any failure, including a null cursor or path, ends here and is shown in a dialog
				// with the exception text.
				Log.v("テスト", "ギャラリー画像の読み込み失敗" + e);
				createDialog("読み込みエラー", "" + e, "閉じる");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 戻るボタンの処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			new AlertDialog.Builder(this)
			.setMessage("アプリを終了しますか?")
			.setCancelable(false)
			.setPositiveButton("はい", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					finish();
				}
			})
			.setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.cancel();
				}
			})
			.show();

			// Returning true consumes the back key; all other keys return false and get no
			// handling here.
			return true;
		}

		return false;
	}


	public void createDialog(final String title, final String msg, final String button){

		// Checked again inside the runnable, because two calls can both pass this check before the
		// first posted runnable has created the builder.
		if (mDlgBuilder != null){
			return;
		}
		final Activity mainActivity = this;
		mHandler.post(new Runnable(){

			public void run(){
				if (mDlgBuilder != null){
					return;
				}

				mDlgBuilder = new AlertDialog.Builder(mainActivity);
				mDlgBuilder.setTitle(title);
				mDlgBuilder.setMessage(msg);
				mDlgBuilder.setCancelable(false);
				mDlgBuilder.setPositiveButton(button, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							mDlgBuilder = null;
						}
					});
				mDlgBuilder.show();
			}
		});

	}

	//画像保存
	public void saveBitmap(Bitmap bmp) throws IOException
	{
		// Saves into a MyPhoto folder under external storage; mkdir creates only that last folder
		// level.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/MyPhoto/");
		try
		{
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			throw e;
		}

		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String strDate = simpleDateFormat.format(date);
		// Named to the second, so two saves within the same second write to the same path.
		String fileName = strDate+".jpg";
		String filePath = dir.getAbsolutePath() + "/" + fileName;
		try {
			FileOutputStream stream = new FileOutputStream(filePath);
			try {
				// JPEG at quality 100; the stream is closed in finally even if compress throws.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = getContentResolver();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.TITLE, fileName);
		// Registers the written file with MediaStore through its "_data" path so it appears in the
		// gallery.
		values.put("_data", filePath);
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void loadSound() {
		// With sound effects off, no pool is made, and playSE stays a no-op because mSoundPool is
		// null.
		if (configSe == true) {
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			mSeId[SE_BTN] = mSoundPool.load(getApplicationContext(), getId("se8","raw"), 0);
		}
	}

	public void makeToast(final String text){
		// Posted to the UI thread, so it can be called from MainView's loop thread.
		mHandler.post(new Runnable() {
			public void run() {
				showToast(text);
			}
		});
	}

	private void showToast(String text){
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}
}
