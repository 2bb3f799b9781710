/*
 * Builds and updates an online-battle loading screen on a fixed 1440x2560 design canvas that is
 * scaled to fit the display. initView must run first: it attaches this view to the activity,
 * creates the handler, and lays out the battle name, an enemy area chosen by type, and 1, 2 or 4
 * player slots. After that, startSceneData fills in names and sprite animations, and
 * upDateSceneData maps each unit's disconnect flag onto its slot's status label. Sprites are
 * decoded or downloaded on worker threads, and every drawable change is posted through the shared
 * handler to the thread that ran initView. removeView posts the detach and release the same way.
 */
package jp.peldavio.tet;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;

import java.util.Locale;

public class TETViewLoading extends TETView {
  public static final int STATE_LOADING = 1;
  public static final int STATE_CONNECT = 2;
  public static final int STATE_DISCONNECT = 3;
  public static final int TYPE_SINGLE = 1;
  public static final int TYPE_BOSS = 3;
  public static final int TYPE_ARMY = 4;
  /**
   * Design resolution: every layout coordinate below is in this space, and createDrawArea scales
   * the whole space to the screen.
   */
  private static final int DRAW_WIDTH = 1440;
  private static final int DRAW_HEIGHT = 2560;
  /**
   * Created in initView on the calling thread, so each posted Runnable runs on that thread's
   * looper; any setter used before initView has no handler to post to.
   */
  private Handler handler;
  private Activity activity;
  private Resources res;
  private RelativeLayout drawArea;
  private DataView battleNameLabel;
  private DataView enemyInfoLabel;
  private DataView[] enemyNameLabelArr;
  private DataView[] enemyStateLabelArr;
  private DataView[] enemyImgArr;
  private DataView[] playerNameLabelArr;
  private DataView[] playerStateLabelArr;
  private DataView[] playerImgArr;
  /**
   * Last state applied per slot. New int arrays start at 0, which matches none of the STATE_
   * constants, so the first setPlayerState/setEnemyState call on a slot always takes effect.
   */
  private int[] playerStateSave;
  private int[] enemyStateSave;
  /**
   * Created once by createFrameView, and that single instance then backs every image frame view.
   */
  GradientDrawable frameDrawable;

  public TETViewLoading(Context context) {
    super(context);
  }

  //--------------------------------------------------------------------------------
  // 読込み情報の表示
  //--------------------------------------------------------------------------------
  // 各シーンデータをUIに反映
  void startSceneData(final TETDataUnit[] arrUnit) {
    // Monsters are skipped, and players and enemies are counted separately in array order, so a
    // unit's slot is its position among the non-monster units on its side; each side's count must
    // stay within the slots built by initView.
    int enemyCount = 0;
    int playerCount = 0;
    for (TETDataUnit unit: arrUnit) {
      if (!unit.isMonster) {
        if (unit.isPlayer()) {
          setPlayerName(playerCount, unit.name);
          setPlayerImg(playerCount, unit.chrImgId);
          playerCount += 1;
        }
        else {
          setEnemyName(enemyCount, unit.name);
          setEnemyImg(enemyCount, unit.chrImgId);
          enemyCount += 1;
        }
      }
    }
  }

  // 各ユニットの接続状態をUIに反映
  void upDateSceneData(final TETDataUnit[] arrUnit) {
    int enemyCount = 0;
    int playerCount = 0;
    for (TETDataUnit unit: arrUnit) {
      // Same skip and counting as startSceneData, so slot indexes match the names and images set
      // there.
      if (unit.isMonster) {
        continue;
      }
      int stateFlg = STATE_LOADING;
      if (unit.isDisconnect) {
        stateFlg = STATE_DISCONNECT;
      }
      if (unit.isPlayer()) {
        // CPU units still advance the counter to keep later slots aligned, but their status label
        // is left untouched. This method only ever sends loading or disconnect, never
        // STATE_CONNECT.
        if (!unit.isCpu) {
          setPlayerState(playerCount, stateFlg);
        }
        playerCount += 1;
      }
      else {
        if (!unit.isCpu) {
          setEnemyState(enemyCount, stateFlg);
        }
        enemyCount += 1;
      }
    }
  }

  // 各コンポーネントをセット
  public void setBattleName(final String battleName) {
    battleNameLabel.setLabelText(battleName);
  }

  public void setEnemyInfo(final String enemyInfoText) {
    enemyInfoLabel.setLabelText(enemyInfoText);
  }

  public void setEnemyName(final int idx, String enemyName) {
    // 名前が長すぎる場合は切り詰める
    DataView label = enemyNameLabelArr[idx];
    // Drops one trailing character at a time until the text measures at most 254 px with the
    // label's paint; an empty or already short name is set unchanged.
    float labelLength = label.labelPaint.measureText(enemyName);
    final float maxLength = 254;
    while (labelLength > maxLength) {
      enemyName = enemyName.substring(0, enemyName.length() - 1);
      labelLength = label.labelPaint.measureText(enemyName);
    }

    label.setLabelText(enemyName);
  }

  public void setEnemyState(final int idx, final int state) {
    // Skipping a repeated state keeps the disconnect branch from restarting the rotation animation
    // on every poll.
    if (enemyStateSave[idx] == state) {
      return;
    }
    enemyStateSave[idx] = state;

    DataView label = enemyStateLabelArr[idx];
    switch (state) {
      case STATE_LOADING:
        label.setLabelText("読み込み中...");
        break;
      case STATE_CONNECT:
        label.setLabelText("読み込みOK");
        break;
      case STATE_DISCONNECT:
        // The color change stays on this label's paints from then on; a later loading state does
        // not restore white.
        label.labelPaint.setColor(Color.rgb(220, 0, 0));
        label.labelPaintStroke.setColor(Color.WHITE);
        label.setLabelText("読み込み失敗");
        // The sprite finishes its current cycle and then stops, while the image tips over by
        // rotating to 90 degrees over 500 ms.
        enemyImgArr[idx].stopFrameAnimation();
        enemyImgArr[idx].setAngleAnimation(90, 500);
        break;
    }
  }

  public void setEnemyImg(final int idx, final String chrNum) {
    // Decoding the sprite sheet runs off the calling thread; the resulting frames reach the view
    // through DataView.setBitmap, which posts to the handler.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap[] arrBmp = createPlayerChrArrBmp(chrNum);
        setEnemyImg(idx, arrBmp);
      }
    });
    thread.start();
  }

  public void setEnemyImg(final int idx, final Bitmap[] arrBmp) {
    DataView img = enemyImgArr[idx];
    img.setBitmap(arrBmp);
  }

  // レクエスト用 ボス戦
  public void setBossImg(final int bossId) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // The boss id is zero-padded to three digits, for example 7 becomes 007. If the download
        // returns null, the boss image is left as it was.
        String url = "https://game.example/api/img/loading/bb" + String.format(Locale.JAPAN, "%03d", bossId) + ".png";
        Bitmap bmp = TETHttp.getImageBitmap(url);
        if (bmp != null) {
          enemyImgArr[0].setBitmap(bmp);
        }
      }
    });
    thread.start();
  }

  public void setPlayerName(final int idx, String playerName) {
    // 名前が長すぎる場合は切り詰める
    DataView label = playerNameLabelArr[idx];
    float labelLength = label.labelPaint.measureText(playerName);
    final float maxLength = 254;
    while (labelLength > maxLength) {
      playerName = playerName.substring(0, playerName.length() - 1);
      labelLength = label.labelPaint.measureText(playerName);
    }

    label.setLabelText(playerName);
  }

  public void setPlayerState(final int idx, final int state) {
    if (playerStateSave[idx] == state) {
      return;
    }
    playerStateSave[idx] = state;

    DataView label = playerStateLabelArr[idx];
    switch (state) {
      case STATE_LOADING:
        label.setLabelText("読み込み中...");
        break;
      case STATE_CONNECT:
        label.setLabelText("読み込みOK");
        break;
      case STATE_DISCONNECT:
        label.labelPaint.setColor(Color.rgb(220, 0, 0));
        label.labelPaintStroke.setColor(Color.WHITE);
        label.setLabelText("読み込み失敗");
        playerImgArr[idx].stopFrameAnimation();
        playerImgArr[idx].setAngleAnimation(90, 500);
        break;
    }
  }

  public void setPlayerImg(final int idx, final String chrNum) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap[] arrBmp = createPlayerChrArrBmp(chrNum);
        setPlayerImg(idx, arrBmp);
      }
    });
    thread.start();
  }

  public void setPlayerImg(final int idx, final Bitmap[] arrBmp) {
    // A missing result or missing first frame leaves the slot image unchanged.
    if (arrBmp == null || arrBmp[0] == null) {
      return;
    }
    // A slot already marked disconnected gets only the first frame as a still image, so a sprite
    // that arrives late does not animate after the failure.
    if (playerStateSave[idx] == STATE_DISCONNECT) {
      playerImgArr[idx].setBitmap(arrBmp[0]);
    }
    else {
      playerImgArr[idx].setBitmap(arrBmp);
    }
  }

  //--------------------------------------------------------------------------------
  // UIスレッド関連
  //--------------------------------------------------------------------------------
  // UIから削除（メインスレッドで処理）
  public void removeView() {
    final View selfView = this;
    // Detaching has to happen on the handler's thread, so callers on any thread post it here.
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeViewMainThread(selfView);
      }
    });

  }

  private synchronized void removeViewMainThread(View view) {
    try {
      // If the view has no parent, the removal throws; the exception is caught and printed, and
      // doRelease is skipped.
      ViewGroup parent = (ViewGroup) getParent();
      parent.removeView(view);
      doRelease();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //--------------------------------------------------------------------------------
  // テンプレート生成
  //--------------------------------------------------------------------------------
  // ゲーム開始時の表示を初期化
  public void initView(int type, final Activity activity) {
    this.activity = activity;
    handler = new Handler();
    res = activity.getResources();

    // ビューを作成・配置
    this.setBackgroundColor(Color.rgb(50, 50, 50));
    this.setClickable(true);
    // The outer view is added at design size, and drawArea inside it is what gets scaled, so child
    // coordinates can stay in design pixels.
    activity.addContentView(this, new RelativeLayout.LayoutParams(DRAW_WIDTH, DRAW_HEIGHT));

    // 全表示部分を表示するための親ライアウド作成
    drawArea = createDrawArea(activity);
    drawArea.setBackgroundColor(Color.BLACK);

    // バトル名
    battleNameLabel = new DataView(activity);
    battleNameLabel.labelPaint = TETLabel.createPaint(80, Color.WHITE);
    insertView(drawArea, battleNameLabel, 0, 100, DRAW_WIDTH, 100);

    // 接続中表示
    DataView connecting = new DataView(activity);
    insertView(drawArea, connecting, 270, 2100, 900, 144);
    String[] connectingImgName = new String[5];
    // Frames connecting0 to connecting3, then connecting3 again: five 200 ms frames, so the last
    // image stays up for 400 ms before the loop restarts.
    for (int i = 0; i < 4; i++) {
      connectingImgName[i] = "connecting" + i;
    }
    connectingImgName[4] = "connecting3";
    connecting.setDrawable(connectingImgName);

    // ONLINE_START_VS表示
    DataView startView = new DataView(activity);
    insertView(drawArea, startView, 570, 1150, 300, 211);
    startView.setDrawable("online_start_vs");

    // 各タイプの敵表示初期作成
    initViewEnemyInfo(type, activity);

    // プレイヤー表示初期化
    int playerCount = 1;
    // Type 2 has no named constant but gets two player slots. Boss and army get four, and any
    // other type gets one.
    if (type == 2) {
      playerCount = 2;
    }
    else if (type == TYPE_BOSS ||
             type == TYPE_ARMY) {
      playerCount = 4;
    }
    initViewPlayerInfo(playerCount, activity);
  }

  private void initViewEnemyInfo(int type, final Context context){
    // 背景
    DataView questBg = new DataView(activity);
    insertView(drawArea, questBg, 0, 270, 1440, 619);
    // Background image suffix: 2 for boss, 3 for army, 1 for every other type.
    int imgId = 1;
    if (type == TYPE_BOSS) {
      imgId = 2;
    }
    else if (type == TYPE_ARMY) {
      imgId = 3;
    }
    questBg.setDrawable("online_start_bg" + imgId);

    // 敵情報
    enemyInfoLabel = new DataView(activity);
    enemyInfoLabel.labelPaint = TETLabel.createPaint(80, Color.WHITE);
    insertView(drawArea, enemyInfoLabel, 0, 950, 1440, 100);

    switch (type) {
      case TYPE_SINGLE:
        // ひとつのみ
        enemyImgArr = new DataView[1];
        DataView imgView = new DataView(context);
        insertView(drawArea, imgView, 420, 280, 600, 600);
        enemyImgArr[0] = imgView;
        break;
      case TYPE_BOSS:
        // 画像
        {
          enemyImgArr = new DataView[1];
          DataView img = new DataView(context);
          // The boss image covers the same rectangle as the quest background.
          insertView(drawArea, img, 0, 270, 1440, 619);
          enemyImgArr[0] = img;
        }
        break;
      case 2:
      case TYPE_ARMY: {
        int enemyCount = 2;
        if (type == TYPE_ARMY) {
          enemyCount = 4;
        }
        // The 1420 px row width is split evenly, and each 260 px image is centered in its column.
        // For 2 enemies: 710 wide, image offset (710-260)/2 = 225. For 4: 355 wide, offset 47.
        int enemyWidth = 1420 / enemyCount;
        int imgOffset = (enemyWidth - 260) / 2;
        int leftOffset = 10;

        // 敵の名前
        Paint namePaint = TETLabel.createPaint(38, Color.rgb(220, 0, 0));
        Paint namePaintStroke = TETLabel.createPaintStroke(38, Color.WHITE, 5);

        enemyImgArr = new DataView[enemyCount];
        enemyNameLabelArr = new DataView[enemyCount];
        // Status labels and saved states exist only for type 2; in army mode, enemyStateLabelArr
        // and enemyStateSave are not allocated here.
        if (type == 2) {
          enemyStateLabelArr = new DataView[enemyCount];
          enemyStateSave = new int[enemyCount];
        }
        for (int i = 0; i < enemyCount; i++) {
          int offsetX = leftOffset + enemyWidth * i;

          DataView nameLabel = new DataView(context);
          nameLabel.labelPaint = namePaint;
          nameLabel.labelPaintStroke = namePaintStroke;
          nameLabel.setLabelText("?????");
          insertView(drawArea, nameLabel, offsetX, 430, enemyWidth, 60);
          enemyNameLabelArr[i] = nameLabel;

          if (type == 2) {
            // 受信状況
            Paint statePaint = TETLabel.createPaint(38, Color.WHITE);
            Paint stateStroke = TETLabel.createPaintStroke(38, Color.TRANSPARENT, 5);

            DataView stateLabel = new DataView(context);
            stateLabel.labelPaint = statePaint;
            stateLabel.labelPaintStroke = stateStroke;
            stateLabel.setLabelText("読み込み中...");
            insertView(drawArea, stateLabel, offsetX, 750, enemyWidth, 60);
            enemyStateLabelArr[i] = stateLabel;
          }

          // 画像枠
          View frame = createFrameView(context);
          // The frame is inserted before the image at the same rectangle, so the sprite draws
          // above the frame's translucent fill.
          insertView(drawArea, frame, offsetX + imgOffset, 490, 260, 260);
          // 画像
          DataView img = new DataView(context);
          insertView(drawArea, img, offsetX + imgOffset, 490, 260, 260);
          enemyImgArr[i] = img;
        }
        break;
      }
    }
  }

  private void initViewPlayerInfo(int playerCount, Context context) {
    // Same column split as the enemy row. With 4 players, slot 2 starts at 10+355*2 = 720, and its
    // image at 720+47 = 767.
    int playerWidth = 1420 / playerCount;
    int imgOffset = (playerWidth - 260) / 2;
    int leftOffsetX = 10;

    playerNameLabelArr = new DataView[playerCount];
    playerStateLabelArr = new DataView[playerCount];
    playerImgArr = new DataView[playerCount];
    // プレイヤー名
    Paint namePaint = TETLabel.createPaint(38, Color.WHITE);

    for (int i = 0; i < playerCount; i++) {
      int offsetX = leftOffsetX + playerWidth * i;

      DataView nameLabel = new DataView(context);
      nameLabel.labelPaint = namePaint;
      nameLabel.setLabelText("?????");
      insertView(drawArea, nameLabel, offsetX, 1470, playerWidth, 60);
      playerNameLabelArr[i] = nameLabel;

      // 受信状況（切断時に色を変えるためラベルごとに作成）
      Paint statePaint = TETLabel.createPaint(38, Color.WHITE);
      Paint stateStroke = TETLabel.createPaintStroke(38, Color.TRANSPARENT, 5);

      DataView stateLabel = new DataView(context);
      stateLabel.labelPaint = statePaint;
      stateLabel.labelPaintStroke = stateStroke;
      stateLabel.setLabelText("読み込み中...");
      insertView(drawArea, stateLabel, offsetX, 1790, playerWidth, 60);
      playerStateLabelArr[i] = stateLabel;

      // 画像枠
      View frame = createFrameView(context);
      insertView(drawArea, frame, offsetX + imgOffset, 1530, 260, 260);
      // 画像
      DataView img = new DataView(context);
      insertView(drawArea, img, offsetX + imgOffset, 1530, 260, 260);
      playerImgArr[i] = img;
    }
    // Allocated after the loop; setPlayerState and setPlayerImg read it, so they must not run
    // before this method.
    playerStateSave = new int[playerCount];
  }

  // 解像度ごとの差異を吸収する本体
  private RelativeLayout createDrawArea(Activity activity) {
    RelativeLayout drawArea = new RelativeLayout(activity);
    addView(drawArea, new RelativeLayout.LayoutParams(DRAW_WIDTH, DRAW_HEIGHT));

    // Letterboxes the design canvas: the display is fitted on whichever axis is tighter, and the
    // leftover space on the other axis is split evenly as margin.
    Display disp = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    disp.getSize(size);
    float dispWidth = size.x;
    float dispHeight = size.y;
    float drawWidth = DRAW_WIDTH;
    float drawHeight = DRAW_HEIGHT;
    // 比率
    float drawRate = drawWidth / drawHeight;
    float dispRate = dispWidth / dispHeight;

    // 比率が合わない分は余白として中央寄せ
    float markX = 0;
    float markY = 0;
    // Wider display: for 1080x1800, 0.6 > 0.5625, so the fitted width is 0.5625*1800 = 1012.5 and
    // the side margin is (1080-1012.5)/2 = 33.75.
    if (dispRate > drawRate) {
      float fitWidth = drawRate * dispHeight;
      markX = (dispWidth - fitWidth) / 2;
      dispWidth = fitWidth;
    }
    else {
      // For 1080x1920 the ratios are equal, this branch runs, the fitted height is 1080/0.5625 =
      // 1920, and there is no margin.
      float fitHeight = dispWidth / drawRate;
      markY = (dispHeight - fitHeight) / 2;
      dispHeight = fitHeight;
    }
    // 拡大率
    drawArea.setScaleX(dispWidth / drawWidth);
    drawArea.setScaleY(dispHeight / drawHeight);
    // 配置
    drawArea.setTranslationX((dispWidth - drawWidth) / 2 + markX);
    drawArea.setTranslationY((dispHeight - drawHeight) / 2 + markY);
    return drawArea;
  }

  private View createFrameView(Context context) {
    // 外枠
    if (frameDrawable == null) {
      frameDrawable = new GradientDrawable();
      frameDrawable.setStroke(3, Color.WHITE);
      frameDrawable.setCornerRadius(20);
      frameDrawable.setColor(Color.argb(100, 0, 0, 0));
    }
    View frame = new View(context);
    frame.setBackground(frameDrawable);
    return frame;
  }

  //--------------------------------------------------------------------------------
  // 画像生成補助
  //--------------------------------------------------------------------------------
  private Bitmap[] createPlayerChrArrBmp(String chrImgId) {
    int imgId;
    // An id containing c uses the text between its first and second c, so 12c5 loads game_char_5;
    // an id without c is used whole.
    if (!chrImgId.contains("c")) {
      imgId = getImgId("game_char_" + chrImgId);
    }
    else {
      String[] split = chrImgId.split("c");
      imgId = getImgId("game_char_" + split[1]);
    }
    Bitmap charaBmp = BitmapFactory.decodeResource(res, imgId);
    int width = charaBmp.getWidth();
    int height = charaBmp.getHeight();
    // 横3列 ＆ 縦6行に分割
    int partsWidth = width / 3;
    int partsHeight = height / 6;

    // The two animation frames are the first two cells of the top row: (x 0, y 0) and (x
    // partsWidth, y 0).
    Bitmap frame1 = trimBitmap(charaBmp, 0, 0, partsWidth, partsHeight);
    Bitmap frame2 = trimBitmap(charaBmp, 0, 1, partsWidth, partsHeight);
    Bitmap[] arrBmp = createArrBmp(frame1, frame2);
    // The full sheet is recycled once the two cells have been cut from it.
    charaBmp.recycle();
    return arrBmp;
  }

  private static Bitmap trimBitmap(Bitmap srcBmp, int rowIdx, int colIdx, int partsWidth, int partsHeight){
    // rowIdx selects the vertical offset and colIdx the horizontal one.
    return Bitmap.createBitmap(srcBmp, colIdx * partsWidth, rowIdx * partsHeight, partsWidth, partsHeight);
  }

  // 各コンポーネント用View
  private class DataView extends View{
    private String labelText = "";
    Paint labelPaint;
    Paint labelPaintStroke;
    DataView(Context context) {
      super(context);
    }
    void setLabelText(String labelText) {
      this.labelText = labelText;
      // postInvalidate lets worker threads update the text safely; the redraw happens on the UI
      // thread.
      postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (labelPaint != null) {
        float labelLength = labelPaint.measureText(labelText);
        // Horizontally centers the measured text. Vertically, ascent is negative: with ascent -30
        // and descent 8 the shift is -(-22)/2 = 11, so the baseline sits 11 px below center and
        // the glyphs end up centered.
        float labelX = ((float)getWidth() / 2) - labelLength / 2;
        float labelY = ((float)getHeight() / 2) - (labelPaint.descent() + labelPaint.ascent()) / 2;
        if (labelPaintStroke != null) {
          // The stroke is drawn first, so the fill paint covers its inner half and only an outline
          // shows.
          canvas.drawText(labelText, labelX, labelY, labelPaintStroke);
        }
        canvas.drawText(labelText, labelX, labelY, labelPaint);
      }
    }
    // 画像系Setter
    void setBitmap(final Bitmap bmp) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          BitmapDrawable draw = new BitmapDrawable(res, bmp);
          // Disabling filtering keeps the scaled pixel art sharp instead of blurring it.
          draw.setFilterBitmap(false);
          setBackground(draw);
        }
      });
    }
    void setBitmap(final Bitmap[] arrBmp) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          AnimationDrawable frameAnimation = new AnimationDrawable();
          for (Bitmap bmp: arrBmp) {
            BitmapDrawable draw = new BitmapDrawable(res, bmp);
            draw.setFilterBitmap(false);
            // Each frame lasts 200 ms; with two sprite frames, one cycle takes 400 ms and loops.
            frameAnimation.addFrame(draw, 200);
          }
          // アニメーションを繰り返し再生する.
          frameAnimation.setOneShot(false);
          setBackground(frameAnimation);
          frameAnimation.start();
        }
      });
    }

    // 汎用 Drawable props
    void setDrawable(final String imgName) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          int imgId = getImgId(imgName);
          Drawable draw = res.getDrawable(imgId);
          draw.setFilterBitmap(false);
          setBackground(draw);
        }
      });
    }
    void setDrawable(final String[] imgNameArr) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          AnimationDrawable frameAnimation = new AnimationDrawable();
          for (String imgName: imgNameArr) {
            int imgId = getImgId(imgName);
            Drawable draw = res.getDrawable(imgId);
            draw.setFilterBitmap(false);
            frameAnimation.addFrame(draw, 200);
          }
          // アニメーションを繰り返し再生する.
          frameAnimation.setOneShot(false);
          setBackground(frameAnimation);
          frameAnimation.start();
        }
      });
    }

    // Anime ctrl
    void stopFrameAnimation() {
      final View target = this;
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The background is expected to be the AnimationDrawable installed by an array setter.
          // Switching it to one-shot makes it stop at the end of the current cycle rather than
          // jumping to a frame.
          AnimationDrawable frameAnim = (AnimationDrawable) target.getBackground();
          if (frameAnim != null) {
            frameAnim.setOneShot(true); // アニメを一回再生したら終了する
          }
        }
      });
    }
    void setAngleAnimation(final int angle, final int duration) {
      final View target = this;
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Rotation runs from 0 to the given angle each time, about the view's default center
          // pivot, with a bounce at the end.
          ObjectAnimator animation = ObjectAnimator.ofFloat(target, "rotation", 0f, angle);
          animation.setDuration(duration);
          animation.setInterpolator(new BounceInterpolator()); //  バウンド（リバウンド付き）
          animation.start();
        }
      });
    }
  }
}
