/*
 * Builds and refreshes the battle status panel: menu buttons, per-unit name, HP and parameter
 * gauges drawn onto a Canvas, and a grid of status icon ImageViews. loadBitmap must run before
 * initDraw, because initDrawBtn reads btnBmpList and autoItemBtnBmpList. initDraw creates the
 * views and gauges and sets isInitDraw, which lets drawCanvas start painting. upDate swaps the
 * icons of units whose flags changed. Button clicks go through onClickBtn, which acts on the
 * player's unit and then re-dims the heal and skill buttons via btnUpDate. ImageView changes are
 * posted to the activity handler rather than applied directly.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

class GameStatus {

	private MainView mainView;
	private DataUnit[] unitData;
	private Handler handler;
	/**
	 * Stays false until initDraw has built the labels and gauges; drawCanvas returns early before
	 * then because those fields are still null.
	 */
	private boolean isInitDraw;

	//----メニューボタン
	private ArrayList<Bitmap> btnBmpList;
	/**
	 * Indexed by button tag 0 to 5: heal, skill, item, chat, auto, auto-item. It is null before
	 * initDrawBtn and after doRelease, which btnUpDateHeal and btnUpDateSkl check for.
	 */
	private ArrayList<ImageView> btnImgViewList;
	/**
	 * Index 0 is the off image and index 1 the on image of the auto-item button.
	 */
	private ArrayList<Bitmap> autoItemBtnBmpList;

	//----ステータスアイコン
	private ArrayList<Bitmap> iconBmpList;

	//----戦闘準備ボタン用
	private DataLabel healLabel;
	/**
	 * The same gauge object is also stored in the player unit's statusSklGauge, so changes made
	 * through that reference show under the skill button.
	 */
	private DataGauge sklGauge;

	GameStatus(MainView mainView) {
		this.mainView = mainView;
		unitData = mainView.unitData;
		handler = mainView.activity.handler;
	}

	void upDate() {

		//----ステータスアイコン変更
		for (DataUnit u : unitData) {
			if(u.isIconChange()) {
				changeIcon(u);
			}
		}
	}

	/**
	 * Fills the unit's icon slots from index 0 in a fixed priority order, one slot per active
	 * status, then blanks the rest. Statuses with levels 1 and 2 choose between two icons.
	 * Example: auto-heal plus level-2 poison puts icons 0 and 10 into slots 0 and 1 and clears
	 * slots 2 to 9.
	 */
	private void changeIcon(DataUnit u) {

		ArrayList<ImageView> spvList = u.statusIconList;
		ArrayList<Bitmap> ibList = iconBmpList;
		int idx = 0;

		//----自動回復
		if(u.stAutoHeal != 0) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(0));
		}
		//----ACT上昇
		if(u.stActSpdUp != 0) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(1));
		}
		//----スキルゲージ上昇
		if(u.stSklSpdUp != 0) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(2));
		}
		//----復活
		if(u.stRevive == 1) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(3));
		}else if(u.stRevive == 2) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(4));
		}
		//----窮鼠
		if(u.stRat == 1) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(5));
		}else if(u.stRat == 2) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(6));
		}
		//----暗闇
		if(u.stDark == 1) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(7));
		}else if(u.stDark == 2) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(8));
		}
		//----毒
		if(u.stPoison == 1) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(9));
		}else if(u.stPoison == 2) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(10));
		}
		//----状態異常
		if(u.stChange != 0) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(11));
		}
		//----移動停止
		if(u.stStop != 0) {
			setImageViewBitmap(spvList.get(idx++), ibList.get(12));
			// While movement is stopped the unit's defense is zeroed, otherwise restored from
			// defSave; upDateStatus then rewrites every unit's bars so the defense gauge reflects
			// this at once.
			u.def = 0;
		}else {
			u.def = u.defSave;
		}
		upDateStatus();

		//----残りのスロットを消去
		for(int i=idx;i<spvList.size();i++) {
			setImageViewBitmap(spvList.get(i), null);
		}
	}

	void drawCanvas(Canvas canvas) {

		if(!isInitDraw) return;

		//----ステータス文字、ゲージ、アイコン
		for (DataUnit u : unitData) {
			u.statusNameLabel.drawCanvas(canvas);
			u.statusHpGauge.drawCanvas(canvas);
			u.statusHpGaugeLabel.drawCanvas(canvas);

			for (DataGauge g : u.statusParamGauge) {
				g.drawCanvas(canvas);
			}
			for (DataLabel l : u.statusParamGaugeLabel) {
				l.drawCanvas(canvas);
			}
			healLabel.drawCanvas(canvas);
			sklGauge.drawCanvas(canvas);
		}
	}

	//*******************************************************************************
	// イベント
	//*******************************************************************************
	private void onClickBtn(View src) {

		MainView main = mainView;
		DataUnit my = main.my;
		GameSound sound = main.sound;
		// Buttons do nothing while scene is below 3.
		if(main.scene<3) return;

		// The tag set in initDrawBtn is the button index and selects the action.
		switch ((int)src.getTag()) {
		case 0:
			// Heal needs a full ACT bar, at least one heal left and a living unit. It spends the
			// ACT and one heal, then applies the getDamage(0.4f) amount as healing on the map.
			if(!my.isActMax() || my.healNum<=0 || my.isDeath) break;
			my.resetAct();
			my.healNum--;
			int d = my.getDamage(0.4f);
			main.map.setDamageHeal(my, d);
			break;
		case 1:
			// Skill needs both the ACT and skill bars full; both are reset before map action 2 is
			// issued.
			if(!my.isActMax() || !my.isSklMax() || my.isDeath) break;
			my.resetAct();
			my.resetSkl();
			main.map.setAction(my, 2, 0, 0);
			my.setInfoAtk(2);
			break;
		case 2:
			// Item and chat boxes exclude each other: toggling one closes the other first.
			main.chat.closeBox();
			main.item.openCloseBox();
			break;
		case 3:
			main.item.closeBox();
			main.chat.openCloseBox();
			break;
		case 4:
			sound.playSE(GameSound.BTN);
			// Toggling auto also shows or hides the auto-item button (index 5) and the strategy
			// view together.
			my.isAuto = !my.isAuto;
			ImageView iv = btnImgViewList.get(5);
			if(my.isAuto) {
				iv.setVisibility(View.VISIBLE);
				main.activity.viewStrategy.setVisibility(View.VISIBLE);
			}else {
				iv.setVisibility(View.INVISIBLE);
				main.activity.viewStrategy.setVisibility(View.INVISIBLE);
			}
			break;
		case 5:
			sound.playSE(GameSound.BTN);
			my.isAutoItem = !my.isAutoItem;
			ImageView iv2 = btnImgViewList.get(5);
			if(my.isAutoItem) {
				iv2.setImageBitmap(autoItemBtnBmpList.get(1));
			}else {
				iv2.setImageBitmap(autoItemBtnBmpList.get(0));
			}
			break;
		}
		// Runs after every tag so the heal and skill buttons match the new ACT, skill and heal
		// counts.
		btnUpDate();
	}

	void btnUpDate() {

		DataUnit my = mainView.my;
		btnUpDateHeal(my);
		btnUpDateSkl(my);
	}

	private void btnUpDateHeal(DataUnit u) {

		if(btnImgViewList==null) return;
		int num = u.healNum;
		healLabel.text = String.valueOf(num);
		ImageView iv = btnImgViewList.get(0);

		// The button stays dimmed unless it can be used right now, matching the checks in
		// onClickBtn case 0.
		if(num>0 && u.isActMax() && !u.isDeath) {
			setImageViewFilterBlack(iv, false);
		}else {
			setImageViewFilterBlack(iv, true);
		}
	}

	private void btnUpDateSkl(DataUnit u) {

		if(btnImgViewList==null) return;
		ImageView iv = btnImgViewList.get(1);

		if(u.isActMax() && u.isSklMax() && !u.isDeath) {
			setImageViewFilterBlack(iv, false);
		}else {
			setImageViewFilterBlack(iv, true);
		}
	}

	void clearFilterBtnChatItem() {
		setImageViewFilterBlack(btnImgViewList.get(2), false);
		setImageViewFilterBlack(btnImgViewList.get(3), false);
	}

	/**
	 * Posts the change to the activity handler instead of touching the view directly, so it takes
	 * effect when the handler runs the Runnable, in the order the posts were made.
	 */
	private void setImageViewBitmap(ImageView iv, Bitmap bmp) {
		handler.post(new Runnable() {
			public void run() {
				iv.setImageBitmap(bmp);
			}
		});
	}

	private void setImageViewFilterBlack(ImageView iv, boolean flag) {
		handler.post(new Runnable() {
			public void run() {
				if(flag) {
					// ARGB colour with alpha 0x80 and black RGB, laid over the image to dim it.
					iv.setColorFilter(0x80000000);
				}else {
					iv.setColorFilter(null);
				}
			}
		});
	}

	//==============================================================================
	// 初期設定
	//==============================================================================
	void loadBitmap() {

		//----日本語判定
		boolean isJapan = mainView.activity.isJapan;
		// Japanese and other locales use different images for heal, item, chat and auto; the skill
		// image is shared. The order must match the tag indexes used in onClickBtn.
		ArrayList<Bitmap> btnBmp = new ArrayList<Bitmap>();

		if(isJapan) {
			btnBmp.add(loadBitmapName("button_icon_potion_ja")); //--回復
			btnBmp.add(loadBitmapName("skill"));				 //--スキル
			btnBmp.add(loadBitmapName("button_icon_item_ja"));	 //--道具
			btnBmp.add(loadBitmapName("tcb_chat_ja"));			 //--チャット
			btnBmp.add(loadBitmapName("button_icon_auto_ja"));	 //--AUTO
		}else {
			btnBmp.add(loadBitmapName("button_icon_potion"));	//--回復
			btnBmp.add(loadBitmapName("skill"));				//--スキル
			btnBmp.add(loadBitmapName("button_icon_item_en"));	//--道具
			btnBmp.add(loadBitmapName("tcb_chat_en"));			//--チャット
			btnBmp.add(loadBitmapName("button_icon_auto_en"));	//--AUTO
		}
		btnBmpList = btnBmp;

		//----オートアイテムボタン
		ArrayList<Bitmap> autoItemBtn = new ArrayList<Bitmap>();
		autoItemBtn.add(loadBitmapName("button_olb_auto_item_off"));
		autoItemBtn.add(loadBitmapName("button_olb_auto_item_on"));
		autoItemBtnBmpList = autoItemBtn;

		//----ステータスアイコン
		ArrayList<Bitmap> icon = new ArrayList<Bitmap>();
		icon.add(loadBitmapName("icon_hp"));
		icon.add(loadBitmapName("icon_act"));
		icon.add(loadBitmapName("icon_skl"));
		icon.add(loadBitmapName("icon_rev1"));
		icon.add(loadBitmapName("icon_rev2"));
		icon.add(loadBitmapName("icon_kyuso1"));
		icon.add(loadBitmapName("icon_kyuso2"));
		icon.add(loadBitmapName("icon_dark1"));
		icon.add(loadBitmapName("icon_dark2"));
		icon.add(loadBitmapName("icon_poison1"));
		icon.add(loadBitmapName("icon_poison2"));
		icon.add(loadBitmapName("icon_status_change"));
		icon.add(loadBitmapName("icon_move_stop"));
		iconBmpList = icon;
	}

	void initDraw(int py) {

		initDrawBtn(py);
		initDrawStatus(py);
		upDateStatus();
		isInitDraw = true;
	}

	private void initDrawBtn(int py) {

		MainActivity activity = mainView.activity;
		DataUnit my = mainView.my;
		int y = py+30;

		//----ボタン
		ArrayList<ImageView> imgSpvList = new ArrayList<ImageView>(btnBmpList.size());
		int swc = 240;
		float healX=0,healY=0, sklX=0,sklY=0;
		// Six buttons in two columns and three rows: x is 1040 or 1240, and rows start at y, y+240
		// and y+480. Example: i=3 gives x 1240 and yy py+270. Index 4 is shifted 200 right. Index
		// 5 is placed 280 left, starts hidden until auto is turned on, and is never dimmed.
		for(int i=0; i<6; i++) {

			int sy = i/2;
			float x = 1040 + (i%2)*(swc-40);
			float yy = y + sy*swc;

			ImageView view = new ImageView(activity);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickBtn(v);
				}
			});
			imgSpvList.add(view);

			if(i==5) {
				setImageViewBitmap(view, autoItemBtnBmpList.get(0));
				activity.addViewDesignSize(view, x-280, yy, 240,160);
				view.setVisibility(View.INVISIBLE);
			}else if(i==4) {
				setImageViewBitmap(view, btnBmpList.get(i));
				activity.addViewDesignSize(view, x+200, yy, 160,160);
			}else {
				setImageViewBitmap(view, btnBmpList.get(i));
				activity.addViewDesignSize(view, x,yy, 160,160);
				setImageViewFilterBlack(view, true);

				//----戦闘準備ボタン
				if(i==0) {
					healX = x;
					healY = yy;
				}else if(i==1) {
					sklX = x;
					sklY = yy;
				}
			}
		}
		btnImgViewList = imgSpvList;

		//----戦闘準備ボタン 回復数
		DataLabel label = new DataLabel();
		label.paint = MainView.createPaint(50, Color.WHITE);
		// The heal count is centred 80 right of the heal button's left edge, which is half its 160
		// width, and 30 below its bottom.
		label.setTextCenter("0", healX+80, healY+160+30);
		healLabel = label;

		//----戦闘準備ボタン スキルゲージ
		int[] gc = {Color.argb(255, 0, 100, 230), Color.argb(255, 0, 220, 255), Color.argb(255, 0, 200, 240), Color.argb(255, 0, 100, 210)};
		Paint pb = new Paint(Paint.ANTI_ALIAS_FLAG);
		pb.setColor(Color.rgb(0, 20, 70));

		Paint pbo = new Paint(Paint.ANTI_ALIAS_FLAG);
		pbo.setStyle(Paint.Style.STROKE);
		pbo.setStrokeWidth(1);
		pbo.setColor(Color.WHITE);

		DataGauge gauge = new DataGauge();
		gauge.paintBack = pb;
		gauge.paintBorder = pbo;
		gauge.radius = 8;
		// The skill gauge sits 10 below the skill button, inset 5 so its 150 width centres under
		// the 160-wide button.
		gauge.setPos(sklX+5, sklY+160+10);
		gauge.setSize(150,36);
		gauge.setGaugeGradient(gc);
		sklGauge = gauge;
		my.statusSklGauge = gauge;
	}

	private void initDrawStatus(int py) {

		MainActivity activity = mainView.activity;
		Paint pc = MainView.createPaint(38, Color.WHITE);
		Paint pco = MainView.createPaintStroke(38, Color.BLACK, 2.5f);
		Paint pb = new Paint();
		pb.setColor(Color.rgb(45, 45, 45));

		for(DataUnit u : unitData) {
			// The player's panel is offset 500 to the right; the other unit's panel starts at x 5.
			int iw = u.isMy?500:0;
			int x = iw+5;
			int y = py+80;

			//----キャラクター
			Bitmap bmp = u.bmpDataMoveChr[2].getArrBmp(0);
			ImageView chrImgView = new ImageView(activity);
			chrImgView.setScaleType(ImageView.ScaleType.FIT_XY);
			setImageViewBitmap(chrImgView, bmp);
			activity.addViewDesignSize(chrImgView, x,y, 160,160);
			u.statusChrImgView = chrImgView;

			//----名前ラベル
			DataLabel labelName = new DataLabel();
			labelName.paint = pc;
			labelName.setTextVerticalY("Lv"+u.lv+":"+u.name, 40+iw, 35+py);
			u.statusNameLabel = labelName;

			//----ゲージ
			int px = 160+10+iw;
			ArrayList<DataGauge> gListTmp = new ArrayList<DataGauge>();
			ArrayList<DataLabel> lListTmp = new ArrayList<DataLabel>();
			// Four rows 63 apart. Row 0 is the HP gauge, stored separately and skipped by
			// continue, so statusParamGauge and its labels hold only attack, defense and agility
			// at indexes 0 to 2, as upDateStatus expects.
			for(int j=0; j<4; j++) {
				int pyy = 70+py+j*63;
				DataLabel dtLabel = new DataLabel();
				dtLabel.paint = pc;
				dtLabel.paintStroke = pco;

				DataGauge dtGauge = new DataGauge();
				dtGauge.paintBack = pb;
				dtGauge.setPos(px, pyy);
				dtGauge.setSize(320,48);
				dtGauge.radius = 10;

				if(j==0) {
					dtGauge.setupGaugeHp();
					dtGauge.changeBarSize(1);
					dtLabel.setTextVerticalY("HP: "+u.hp, px+16, pyy+24);
					u.statusHpGauge = dtGauge;
					u.statusHpGaugeLabel = dtLabel;
					continue;
				}else if(u.isMy) {
					dtGauge.setupGaugeMy();
				}else {
					dtGauge.setupGaugeEnemy();
				}
				gListTmp.add(dtGauge);
				lListTmp.add(dtLabel);
			}
			u.statusParamGauge = gListTmp;
			u.statusParamGaugeLabel = lListTmp;

			//----アイコン
			ArrayList<ImageView> imgViewList = new ArrayList<ImageView>(10);
			// Ten 78-pixel icon slots in two columns, spaced 80 across and 79 down, start just
			// below the 160-high portrait.
			for(int i=0; i<10; i++) {
				ImageView imgView = new ImageView(activity);
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				int xx = x+1 + (i%2)*80;
				int yy = y+160 + (i/2)*79;
				activity.addViewDesignSize(imgView, xx, yy, 78, 78);
				imgViewList.add(imgView);
			}
			u.statusIconList = imgViewList;
		}
	}

	void upDateStatus() {

		//----日本語判定
		boolean isJapan = mainView.activity.isJapan;
		String textAtk = isJapan?"攻撃力: ":"Strength: ";
		String textDef = isJapan?"防御力: ":"Defense: ";
		String textAgi = isJapan?"素早さ: ":"Agility: ";
		String[] nameList = {textAtk, textDef, textAgi};

		for(DataUnit u : unitData) {
			// Assumes two units: each unit's bars are scaled against the other unit's values.
			int o = u.idx==0?1:0;
			DataUnit ou = unitData[o];

			for(int i=0; i<3; i++) {

				int p = 0;
				int p2 = 0;
				int p3 = 0;
				int max = 0;

				if(i==0) {
					p = u.atk;
					p2 = u.itemAtk;
					p3 = u.supportAtk;
					max = ou.atk;
				}else if(i==1) {
					p = u.def;
					p2 = u.itemDef;
					p3 = u.supportDef;
					max = ou.def;
				}else if(i==2) {
					p = u.agi;
					p2 = u.itemAgi;
					p3 = u.supportAgi;
					max = ou.agi;
				}
				DataGauge dGauge = u.statusParamGauge.get(i);
				// The bar segments end at gr1 (base), gr4 (base plus support) and gr5 (plus item),
				// as fractions of full width. A value at or above the opponent's fills the bar;
				// below it the share is p/max, floored at 0.02. Support and item shares p3/p and
				// p2/p are carved out of the base, guarded by p>0 against division by zero, so the
				// total stays at the first ratio. Example: p=50, max=100, support 10, item 5 gives
				// gr1 0.2, gr4 0.4, gr5 0.5.
				float gr1 = 1;
				float gr2 = 0;
				float gr3 = 0;
				float mr = 0.02f;
				if(p<max) {
					gr1 *= (float)p/max;
					if(gr1<mr) gr1 = mr;
				}
				if(p3>0 && p>0) {
					gr2 = (float)p3/p;
					if(gr2<mr) gr2 = mr;
					gr1 -= gr2;
				}
				if(p2>0 && p>0) {
					gr3 = (float)p2/p;
					if(gr3<mr) gr3 = mr;
					gr1 -= gr3;
				}
				float gr4 = gr2+gr1;
				float gr5 = gr3+gr4;
				dGauge.changeBarSize(gr1, gr4, gr5);

				int dx = (int)dGauge.x;
				int dy = (int)dGauge.y;
				// The label is centred vertically on the gauge using its rectangle height.
				int dh = (int)dGauge.drawRect.height();
				DataLabel dLabel = u.statusParamGaugeLabel.get(i);
				dLabel.text = nameList[i]+p;
				int dhHalf = dh/2;
				dLabel.setTextVerticalY(nameList[i]+p, dx+16, dy+dhHalf);
			}
		}
	}

	/**
	 * Resolves the drawable id by name through the activity; decodeResource returns null when
	 * decoding fails.
	 */
	private Bitmap loadBitmapName(String name) {
		MainActivity activity = mainView.activity;
		return BitmapFactory.decodeResource(activity.getResources(),
				activity.getId(name, "drawable"));
	}

	/**
	 * Detaches the button images before recycling their bitmaps. btnImgViewList becomes null, so
	 * btnUpDate no longer touches those views afterwards.
	 */
	void doRelease() {

		if(btnImgViewList!=null) {
			for(ImageView v : btnImgViewList) {
				v.setImageDrawable(null);
			}
			btnImgViewList = null;
		}
		if(btnBmpList!=null) {
			for(Bitmap b : btnBmpList) {
				b.recycle();
			}
		}
		if(iconBmpList!=null) {
			for(Bitmap b : iconBmpList) {
				b.recycle();
			}
		}
		if(autoItemBtnBmpList!=null) {
			for(Bitmap b : autoItemBtnBmpList) {
				b.recycle();
			}
		}
	}
}
