/*
 * Draws the battle status display for both units (index 0 and 1 of the view's unit data): HP, turn
 * and special gauges, name and stat labels, a pulsing special-ready image, death or disconnect
 * labels and a row of status-effect icons. The constructor loads and lays out every bitmap and
 * widget once. setChrImg must run before draw, because draw reads the portrait array that only
 * setChrImg creates. upDateStatusBar sets the text and stat bar rectangles that draw shows. draw
 * then runs per frame, reading live percentages from the unit data, and release frees the bitmaps
 * afterwards.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

public class GameStatus {
	/**
	 * Supplies both units' data, resources, language and the frame index passed to the
	 * special-ready image; read on every draw.
	 */
	private BattleView mView;

	//ステータス
	private LibImg mChrImg[];//キャラクターイメージ
	private LibFrameText mNameLabel[];//名前(1P2P)
	private LibFrameText mHpLabel[];//HP数値表示(1P2P)
	private LibFrameText mDeathLabel[];//死亡表示(1P2P)
	private LibFrameText mDisconnectLabel[];//接続切断表示(1P2P)
	private Bitmap[] mStatusBarImg;//各ステータス
	/**
	 * Indexed [side][stat]: stat 0 is attack, 1 defense, 2 dexterity, in the same order as the
	 * labels in upDateStatusBar.
	 */
	private LibBar mStatusBar[][];//各ステータス(1P2P)
	private LibBar mOuenBar[][];//応援効果
	private LibBar mItemBar[][];//アイテム効果
	private LibFrameText mStatusLabel[][];//各ステータス数値表示(1P2P)

	//ゲージ
	private LibBar mHpBar[];//HPバー(1P2P)
	private LibBar mActBar[];//行動力バー(1P2P)
	private LibBar mSklBar[];//必殺バー(1P2P)
	private LibFrameText mActLabel[];//行動力表示(1P2P)
	private LibFrameText mSklLabel2[];//必殺表示(1P2P)
	/**
	 * Ten-frame image built from sp_ok0 to sp_ok9, shown only while a unit's special value is at
	 * least 1000.
	 */
	LibImg sklOkImg[];//必殺可能
	private LibFrameText mSklTapLabel;//必殺タップ
	/**
	 * Alpha of the special-ready image; mSklAlphaCon true means it is rising.
	 */
	private int mSklAlpha;
	private boolean mSklAlphaCon;

	//状態異常
	private Bitmap[] mIconImgDark;//暗闇
	private Bitmap[] mIconImgPoison;//毒
	private Bitmap[] mIconImgRat;//急襲
	private Bitmap[] mIconImgRevive;//蘇生
	private Bitmap mIconImgHp;//HP加速
	private Bitmap mIconImgAct;//行動時加速
	private Bitmap mIconImgSkl;//必殺時加速
	/**
	 * Every status icon is scaled to this square size, and drawIcon moves x by it after each icon
	 * it draws.
	 */
	private static final int ICON_SIZE = 26;

	/**
	* コンストラクタ
	*/
	public GameStatus(BattleView view) {
		mView = view;
		
		initData();
	}

	/**
	* 描画
	*/
	public void draw(Canvas canvas) {
		//必殺可能アニメ
		if (mSklAlphaCon) {
			// Ping-pong pulse: the alpha starts at 0 and falling, so the first call flips it to
			// rising and it climbs from -5 to 230; after that it swings between 230 and 140, 5 per
			// call.
			mSklAlpha += 5;
			if (mSklAlpha >= 230) {
				mSklAlphaCon = false;
			}
		}else {
			mSklAlpha -= 5;
			if (mSklAlpha <= 140) {
				mSklAlphaCon = true;
			}
		}

		// Index 0 is laid out on the right and index 1 on the left, so each position below comes
		// from per-index constants.
		for(int i = 0 ; i < 2 ; i++) {
			//プレイヤーデータ
			DataUnit chr;
			if(i == 0) {
				chr = mView.unitData[0];
			}else {
				chr = mView.unitData[1];
			}

			//ゲージ
			mActBar[i].draw(chr.actPercent, canvas);
			// Gauge percentages are read fresh from the unit each frame, while names, stat bars
			// and the HP text change only when upDateStatusBar runs.
			mHpBar[i].draw(chr.hpPercent, canvas);

			//ステータス
			mNameLabel[i].draw(canvas);
			for(int n = 0 ; n < 3 ; n++) {
				// Stat, support and item bars have no fill image, so percent 0 draws only their
				// background, whose size and place come from upDateStatusBar; a bonus with no
				// value was set to a zero-size rectangle there.
				mStatusBar[i][n].draw(0, canvas);
				mOuenBar[i][n].draw(0, canvas);
				mItemBar[i][n].draw(0, canvas);
				mStatusLabel[i][n].draw(canvas);
			}
			mHpLabel[i].draw(canvas);
			mActLabel[i].draw(canvas);
			mChrImg[i].draw(canvas);

			//必殺
			mSklBar[i].draw(chr.sklPercent, canvas);
			mSklLabel2[i].draw(canvas);
			// The ready image and tap hint depend on the raw special value reaching 1000, not on
			// the bar percentage.
			if (chr.sklVal >= 1000) {
				//必殺可能
				sklOkImg[i].paint.setAlpha(mSklAlpha);
				sklOkImg[i].draw(mView.animeNum10, canvas);
				
				//必殺タップラベル
				if (i == 0) {
					// The tap hint is shown only for index 0, and only while that unit is alive.
					if (chr.deathFlag == false) {
						mSklTapLabel.draw(canvas);
					}
				}
			}

			//死亡または切断
			if (chr.disconnectFlag) {
				// Disconnect takes precedence: a disconnected unit shows only the disconnect
				// label, even if it is also dead.
				mDisconnectLabel[i].draw(canvas);
			}else {
				if (chr.deathFlag) {
					mDeathLabel[i].draw(canvas);
				}
			}

			//状態異常
			if (i == 0) {
				// Icons start at x 610 for index 0 and at x 0 for index 1, on y 888, and extend to
				// the right.
				drawIcon(chr, 610, 888, canvas);
			}else {
				drawIcon(chr, 0, 888, canvas);
			}
		}
	}

	/**
	* プレイヤー状態異常描画
	*/
	public void drawIcon(DataUnit chr, float x, float y, Canvas canvas) {

		//暗闇
		if (chr.dark) {
			// Icons pack left to right with no gaps, for example poison plus HP regen puts poison
			// at x and HP at x+26. In each pair the first flag wins, so the second variant is
			// drawn only when the first is off.
			canvas.drawBitmap(mIconImgDark[0], x, y, null);
			x += ICON_SIZE;
		}else if (chr.dark2) {
			canvas.drawBitmap(mIconImgDark[1], x, y, null);
			x += ICON_SIZE;
		}

		//毒
		if (chr.poison) {
			canvas.drawBitmap(mIconImgPoison[0], x, y, null);
			x += ICON_SIZE;
		}else if (chr.poison2) {
			canvas.drawBitmap(mIconImgPoison[1], x, y, null);
			x += ICON_SIZE;
		}

		//急襲
		if (chr.rat) {
			canvas.drawBitmap(mIconImgRat[0], x, y, null);
			x += ICON_SIZE;
		}else if (chr.rat2) {
			canvas.drawBitmap(mIconImgRat[1], x, y, null);
			x += ICON_SIZE;
		}

		//蘇生
		if (chr.revive) {
			canvas.drawBitmap(mIconImgRevive[0], x, y, null);
			x += ICON_SIZE;
		}else if (chr.revive2) {
			canvas.drawBitmap(mIconImgRevive[1], x, y, null);
			x += ICON_SIZE;
		}

		//HP加速
		if (chr.hpHeal) {
			canvas.drawBitmap(mIconImgHp, x, y, null);
			x += ICON_SIZE;
		}

		//行動時加速
		if (chr.actSpdUp) {
			canvas.drawBitmap(mIconImgAct, x, y, null);
			x += ICON_SIZE;
		}

		//必殺時加速
		if (chr.sklSpdUp) {
			// Last icon, so x needs no further step.
			canvas.drawBitmap(mIconImgSkl, x, y, null);
		}
	}

	/**
	* HPラベル更新
	*/
	public void upDateHpLabel(DataUnit chr) {
		// mHpLabel is indexed by chr.idx, so idx must be 0 or 1. The text, such as "350 / 500", is
		// right-aligned at x 603 for index 0 or 377 for index 1, at y 840.
		int hp = chr.hp;
		int hpMax = chr.maxHp;
		float x;
		if (chr.idx == 0) {
			x = 470+133;
		}else {
			x = 470-93;
		}
		mHpLabel[chr.idx].setRightCenterText(hp+" / "+hpMax, x, 890-50);
	}

	/**
	* キャラクターイメージをセット
	*/
	public void setChrImg() {
		// Rebuilds the portrait array on each call. Each portrait is 120x120 at x 625 for index 0
		// or 55 for index 1, y 795, and uses frame [i][0] of that unit's chrImg.
		mChrImg = new LibImg[2];
		for(int i = 0 ; i < 2 ; i++) {
			DataUnit chr = mView.unitData[i];
			mChrImg[i] = new LibImg(chr.chrImg[i][0], 120, 120);
			mChrImg[i].setPos(625-570*i, 845-50);
		}
	}

	/**
	* ステータスバー更新
	*/
	public void upDateStatusBar() {
		String[] labelName = new String[3];

		// Labels are Japanese when lang is "ja" and English for any other value, including null.
		if("ja".equals(mView.lang)) {
			labelName[0] = "攻撃力 ";
			labelName[1] = "防御力 ";
			labelName[2] = "素早さ ";

		}
		else {
			labelName[0] = "Strength ";
			labelName[1] = "Defense ";
			labelName[2] = "Dexterity ";

		}
		 
		// Snapshot as [side][stat], so each bar can compare its own value with the opponent's.
		int[][] status = new int[2][3];
		DataUnit my = mView.unitData[0];
		DataUnit enemy = mView.unitData[1];
		status[0][0] = my.atk;
		status[0][1] = my.def;
		status[0][2] = my.dex;
		status[1][0] = enemy.atk;
		status[1][1] = enemy.def;
		status[1][2] = enemy.dex;

		// Per side, x_1 is where the bars start, x_2 is the stat label's left edge (20 right of
		// the bar start) and x_3 is the name's center.
		for(int i = 0 ; i < 2 ; i++) {
			DataUnit chr;
			int x_1;
			int x_2;
			int x_3;
			if(i == 0) {
				chr = my;
				x_1 = 413;
				x_2 = 433;
				x_3 = 513;
			}else {
				chr = enemy;
				x_1 = 187;
				x_2 = 207;
				x_3 = 287;
			}

			mNameLabel[i].setCenterText(chr.name, x_3, 815);

			upDateHpLabel(chr);
			
			//各ステータスバー
			for(int n = 0 ; n < 3 ; n++) {
				// Bar rows are 28 apart starting at y 859; each label is centered 10 lower, at
				// 869+28n.
				int y = 874+n*28-15;
				{
					// The bar width is this side's share of both sides' sum, out of 200 pixels.
					// For 80 attack against 120: 80*100/200 = 40, divided by 100 gives 0.4, so
					// myBar is 80. If both values are 0, 0/0f gives NaN, the int cast turns that
					// into 0, and the width is later raised to 3.
					float numAll = (float) status[0][n]+status[1][n];
					int num = status[i][n];
					float per = num*100 / numAll;
					per /= 100;
					
					int ouen = 0;
					int item = 0;
					//両者合計に対する自分の割合でバー幅を決める
					int myBar = (int)((float)(200) * per);
					// With support or item bonuses, the width is split by each part's share of
					// this side's own stat. For myBar 80, stat 80, support 20 and item 20: the
					// base is 40/80 = 50% and each bonus is 25%, giving segments of 40, 20 and 20
					// pixels.
					if(chr.ouenKouka[n] > 0 || chr.itemKouka[n] > 0) {
						//全ステータス
						float numAll100 = status[i][n];

						//応援効果
						ouen = chr.ouenKouka[n];

						//アイテム
						item = chr.itemKouka[n];

						//パーセント
						float my_per = (num-(ouen+item))*100 / numAll100;
						float ouen_per = ouen*100 / numAll100;
						float item_per = item*100 / numAll100;

						//ステータスバー(自分の幅を内訳で分割)
						float barAll = myBar;
						ouen = (int)((ouen_per/100) * barAll);
						item = (int)(barAll * (item_per/100));
						myBar = (int)((my_per/100) * barAll);
					}
					// Any shown segment is at least 3 pixels wide so tiny shares stay visible,
					// which can push the total past the computed share.
					if (myBar < 3) {
						myBar = 3;
					}
					mStatusBar[i][n].setPos(x_1, y, myBar, 20);
					// Segments are placed end to end: support starts where the base ends, and item
					// starts after support.
					if (chr.ouenKouka[n] > 0) {
						if (ouen < 3) {
							ouen = 3;
						}
						mOuenBar[i][n].setPos(x_1+myBar, y, ouen, 20);
					}else {
						mOuenBar[i][n].setPos(0, 0, 0, 0);
					}
					if (chr.itemKouka[n] > 0) {
						if (item < 3) {
							item = 3;
						}
						mItemBar[i][n].setPos(x_1+myBar+ouen, y, item, 20);
					}else {
						mItemBar[i][n].setPos(0, 0, 0, 0);
					}
				}
				// The label shows the raw stat, which includes any bonuses.
				mStatusLabel[i][n].setLeftCenterText(labelName[n]+status[i][n], x_2, 884+n*28-15);
			}
		}
	}

	/**
	* 初期設定
	*/
	private void initData() {
		// Every position below is a fixed pixel coordinate for one screen layout.
		BattleActivity activity = mView.activity;
		Resources resources = mView.resources;
		String lang = mView.lang;

		Bitmap hpBar2Img = BitmapFactory.decodeResource(resources, activity.getId("hp_bar2", "drawable"));
		Bitmap hpBarImg = BitmapFactory.decodeResource(resources, activity.getId("hp_bar", "drawable"));
		Bitmap hpBarRedImg = BitmapFactory.decodeResource(resources, activity.getId("hp_bar_red", "drawable"));
		Bitmap actBar2Img = BitmapFactory.decodeResource(resources, activity.getId("action_bar2", "drawable"));
		Bitmap actBarImg = BitmapFactory.decodeResource(resources, activity.getId("action_bar", "drawable"));
		Bitmap sklBar2Img = BitmapFactory.decodeResource(resources, activity.getId("skill_bar2_coop", "drawable"));
		Bitmap sklBarImg = BitmapFactory.decodeResource(resources, activity.getId("skill_bar_coop", "drawable"));
		// Slots 0 and 1 hold each side's stat bar image, slot 2 the support bonus and slot 3 the
		// item bonus; side i uses slot i.
		mStatusBarImg = new Bitmap[4];
		int id = activity.getId("my_status_bar", "drawable");
		Bitmap statusBarImg0 = BitmapFactory.decodeResource(resources, id);
		mStatusBarImg[0] = statusBarImg0;
		id = activity.getId("enemy_status_bar", "drawable");
		Bitmap statusBarImg1 = BitmapFactory.decodeResource(resources, id);
		mStatusBarImg[1] = statusBarImg1;
		id = activity.getId("ouen_status_bar", "drawable");
		Bitmap statusBarImg2 = BitmapFactory.decodeResource(resources, id);
		mStatusBarImg[2] = statusBarImg2;
		id = activity.getId("item_status_bar", "drawable");
		Bitmap statusBarImg3 = BitmapFactory.decodeResource(resources, id);
		mStatusBarImg[3] = statusBarImg3;

		mStatusBar = new LibBar[2][3];
		mOuenBar = new LibBar[2][3];
		mItemBar = new LibBar[2][3];
		mStatusLabel = new LibFrameText[2][3];
		mHpBar = new LibBar[2];
		mActBar = new LibBar[2];
		mSklBar = new LibBar[2];
		mNameLabel = new LibFrameText[2];
		mHpLabel = new LibFrameText[2];
		mActLabel = new LibFrameText[2];
		mSklLabel2 = new LibFrameText[2];
		mDeathLabel = new LibFrameText[2];
		mDisconnectLabel = new LibFrameText[2];
		sklOkImg = new LibImg[2];

		//必殺可能
		Bitmap[] spArray = new Bitmap[10];
		// Frames are looked up by name through getIdentifier in order 0 to 9 and feed the
		// ten-frame special-ready image.
		for(int i = 0 ; i < 10 ; i++) {
			String spName = "sp_ok"+i;
			int spId = resources.getIdentifier(spName, "drawable", activity.getPackageName());
			spArray[i] = BitmapFactory.decodeResource(resources, spId);
		}

		String actLabel;
		String sklLabel2;
		if("ja".equals(lang)) {
			actLabel = "行動力";
			sklLabel2 = "必殺ゲージ";
		}
		else {
			actLabel = "Turn Gauge";
			sklLabel2 = "SP Power Gauge";
		}

		for(int i = 0 ; i < 2 ; i++) {
			// The small 70x8 HP and turn bars are stored on the unit data itself rather than in
			// this class.
			DataUnit chr = mView.unitData[i];

			//各ステータス
			chr.hpBar = new LibBar(0,0,70,8, hpBar2Img,hpBarImg,hpBarRedImg,35);

			//ゲージ
			chr.actBar = new LibBar(0,0,70,8, actBar2Img,actBarImg,null,0);
			
			//ステータスラベル
			mNameLabel[i] = new LibFrameText(20);
			mHpLabel[i] = new LibFrameText(20);

			//ゲージラベル
			mActLabel[i] = new LibFrameText(18);
			mSklLabel2[i] = new LibFrameText(18);

			//死亡更新ラベル
			mDeathLabel[i] = new LibFrameText(18);
			// The death and disconnect labels share one spot, x 705 for index 0 or 95 for index 1,
			// at y 875, and draw shows at most one of them.
			mDeathLabel[i].paint.setColor(Color.RED);
			if("ja".equals(lang)) {
				mDeathLabel[i].setCenterText("戦闘不能", 705-610*i, 875);
			}
			else {
				mDeathLabel[i].setCenterText("Dead", 705-610*i, 875);
			}

			//切断更新ラベル
			mDisconnectLabel[i] = new LibFrameText(18);
			mDisconnectLabel[i].paint.setColor(Color.RED);
			if("ja".equals(lang)) {
				mDisconnectLabel[i].setCenterText("通信切断", 705-610*i, 875);
			}
			else {
				mDisconnectLabel[i].setCenterText("Disconnect", 705-610*i, 875);
			}

			//ゲージ
			mActBar[i] = new LibBar(635-610*i,805, 140,20, actBar2Img,actBarImg,null,0);
			mActLabel[i].setCenterText(actLabel, 
				635-610*i+140/2, 805+20/2);

			mSklBar[i] = new LibBar(635-610*i,915, 140,20, sklBar2Img,sklBarImg,null,0);
			mSklLabel2[i].setCenterText(sklLabel2, 
				635-610*i+140/2, 915+20/2);

			// The main HP bar is 200x20 at x 413 or 187, y 830; its third image overlays the fill
			// at 35 percent or below.
			mHpBar[i] = new LibBar(413-226*i,880-50, 200,20, hpBar2Img,hpBarImg,hpBarRedImg,35);

			//各ステータス
			for(int n = 0 ; n < 3 ; n++) {
				// These start as background-only bars with zero size; upDateStatusBar gives them
				// their real rectangles.
				mStatusBar[i][n] = new LibBar(0,0, 0,0, mStatusBarImg[i],null,null,0);
				mOuenBar[i][n] = new LibBar(0,0, 0,0, mStatusBarImg[2],null,null,0);
				mItemBar[i][n] = new LibBar(0,0, 0,0, mStatusBarImg[3],null,null,0);
				mStatusLabel[i][n] = new LibFrameText(14);
			}

			//必殺可能
			sklOkImg[i] = new LibImg(spArray, 150, 140);
			sklOkImg[i].setPos(630-610*i, 885-80);
			// Starts at 140, the low end of the pulse that draw runs.
			sklOkImg[i].paint.setAlpha(140);
		}

		//必殺タップラベル
		mSklTapLabel = new LibFrameText(20);
		// Yellow fill with a 3-pixel orange-red outline, placed at index 0's death-label spot.
		mSklTapLabel.paintStroke.setStrokeWidth(3);
		mSklTapLabel.paint.setColor(Color.rgb(255, 255, 0));
		mSklTapLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
		if("ja".equals(lang)) {
			mSklTapLabel.setCenterText("タップで必殺", 705, 875);
		}
		else {
			mSklTapLabel.setCenterText("SP by the tap", 705, 875);
		}

		//暗闇
		mIconImgDark = new Bitmap[2];
		// Each icon is decoded, scaled to 26x26 with filtering, and the decoded source is
		// recycled, so only the scaled copy is kept.
		Bitmap iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_dark1", "drawable"));
		Bitmap scaleImg = iconImg;
		mIconImgDark[0] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_dark2", "drawable"));
		scaleImg = iconImg;
		mIconImgDark[1] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();

		//毒
		mIconImgPoison = new Bitmap[2];
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_poison1", "drawable"));
		scaleImg = iconImg;
		mIconImgPoison[0] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_poison2", "drawable"));
		scaleImg = iconImg;
		mIconImgPoison[1] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();

		//急襲
		mIconImgRat = new Bitmap[2];
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_kyuso1", "drawable"));
		scaleImg = iconImg;
		mIconImgRat[0] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_kyuso2", "drawable"));
		scaleImg = iconImg;
		mIconImgRat[1] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();

		//蘇生
		mIconImgRevive = new Bitmap[2];
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_rev1", "drawable"));
		scaleImg = iconImg;
		mIconImgRevive[0] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_rev2", "drawable"));
		scaleImg = iconImg;
		mIconImgRevive[1] = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();

		//HP加速
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_hp", "drawable"));
		scaleImg = iconImg;
		mIconImgHp = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();

		//行動時加速
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_act", "drawable"));
		scaleImg = iconImg;
		mIconImgAct = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();

		//必殺時加速
		iconImg = BitmapFactory.decodeResource(resources, activity.getId("icon_skl", "drawable"));
		scaleImg = iconImg;
		mIconImgSkl = Bitmap.createScaledBitmap(scaleImg, ICON_SIZE, ICON_SIZE, true);
		scaleImg.recycle();
	}

	/**
	* 終了処理
	*/
	public void release() {
		// The null check and reset stop a second call from releasing the status bar images again.
		if(mStatusBarImg != null) {
			mView.imgRelease(mStatusBarImg);
			mStatusBarImg = null;
		}
		for(int i = 0 ; i < 2 ; i++) {
			if(mActBar[i] != null) { mActBar[i].release(); }
			if(mSklBar[i] != null) { mSklBar[i].release(); }
			if(mHpBar[i] != null) { mHpBar[i].release(); }
		}
		for (LibImg libImg : sklOkImg) {
			mView.imgRelease(libImg);
		}
		mView.imgRelease(mIconImgDark);
		mView.imgRelease(mIconImgPoison);
		mView.imgRelease(mIconImgRat);
		mView.imgRelease(mIconImgRevive);
		mView.imgRelease(mIconImgHp);
		mView.imgRelease(mIconImgAct);
		mView.imgRelease(mIconImgSkl);
	}
}
