/*
 * Runs the local player's item deck: a panel of item buttons that slides in and out, the rules for
 * when each item may be used, and the effects each item applies to a unit and its opponent. A tap,
 * or a random pick in cpuAICheckDoItem, goes through onClickBtnItem, which marks a use as pending,
 * greys the buttons, notifies the server and checks again 600 ms later. If itemUseState is 2 by
 * then, createItemAction removes the button, closes the deck, applies the effect through
 * setItemAction, sends an encoded item message and adds item points. The deck's open and close go
 * through setBoxHidden, which doAnimation guards, and canvasClipping leaves the shown panel's band
 * out of map drawing. initDraw uses the bitmap from loadBitmap, so loadBitmap runs first, and
 * doRelease frees the views and bitmaps.
 */
package jp.peldavio.tacticsbattle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Keeps a MainView reference, used for the local unit, the opponent lookup, sound, effects, map
 * log, UDP sends and the activity handler.
 */
class GameItem {

	/**
	 * Package-visible design height; clipRect uses the same height, so the clipped band matches
	 * the panel.
	 */
	static final int BOX_HEIGHT = 224;			// 制作サイズ高さ

	private MainView mainView;

	// Deck
	private int state = 0;
	/**
	 * state changes only in animation end callbacks, so it stays CLOSE for the whole opening
	 * slide.
	 */
	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;
	private RelativeLayout boxLayout;
	private ImageView imgViewBack;
	private Bitmap bmpBack;
	/**
	 * Buttons still usable; each tag holds an item number from 1 to 18. doRelease sets it to null.
	 */
	private ArrayList<DataItemButton> itemBtnList;
	private static final int BOX_WIDTH = 1440;			// 制作サイズ横幅 720*2.0
	/**
	 * Band from y = mapHeight-BOX_HEIGHT to mapHeight, where the open panel sits; isClipCanvas
	 * turns clipping on for it.
	 */
	private Rect clipRect;
	private boolean isClipCanvas;

	/**
	 * 0 means idle and 1 means a use is pending. Only a value of 2 when the delayed check runs
	 * fires the item.
	 */
	int itemUseState;
	/**
	 * True while a slide runs; setBoxHidden ignores calls until the animation end resets it.
	 */
	private boolean doAnimation;

	GameItem(MainView mainView) {
		this.mainView = mainView;
	}

	/**
	 * アイテムボタンクリック
	 * @param v
	 */
	private synchronized void onClickBtnItem(final View v) {

		final DataItemButton btn = (DataItemButton)v;
		// A button flagged isUseNG ignores the press, and no server call is made.
		if(btn.isUseNG)return;

		// 使用予約中にする
		itemUseState = 1;
		// With itemUseState non-zero, btnUpDate greys every button, so no second item can be
		// queued during the 600 ms wait.
		btnUpDate();		// ボタンアップデート

		// サーバにアイテムを使用することを伝える
		mainView.udp.sendUdpCheckServer();

		// 遅延処理をする
		mainView.activity.handler.postDelayed(new Runnable(){
				public void run() {
					// 使用予約確定なら発動
					if (itemUseState == 2) {
						// The tag is read only if the use goes ahead, and gives the item number
						// for the button that was pressed.
						final int itemNum = (Integer) btn.getTag();
						createItemAction(itemNum);
					}
					// Reset whether or not the item fired. The buttons keep their grey filter
					// until btnUpDate runs again, for example when the deck reopens.
					itemUseState = 0;
				}
			},
			600	);
	}

	/**
	 * アイテム発動（タップ）
	 * @param itemNum
	 */
	private synchronized void createItemAction(int itemNum){
		// 準備
		final MainView mv = this.mainView;
		// The effect, the info item and the points all go to mv.my.
		DataUnit user = mv.my;

		// ボタン削除
		for(Iterator<DataItemButton> it = itemBtnList.iterator(); it.hasNext();){
			DataItemButton obj = it.next();
			// The used button leaves the layout and itemBtnList.
			if(itemNum == (Integer)obj.getTag()){
				boxLayout.removeView(obj);
				it.remove();
			}
		}

		// 閉じる
		closeBox();

		// アクション設定
		setItemAction(user, itemNum);

		// アイテム情報設定
		user.setInfoItem(itemNum);

		// サーバに送信
		String str = GetEncryptionText(user.userId, getItemCode(itemNum));
		// The message is built from the numeric user id and the item's code string, such as
		// "item0_1w".
		mv.udp.sendItemServer(str);

		// アイテムポイント
		if(itemNum==2 || itemNum==4 || itemNum==6 || itemNum==8 || itemNum==10 || itemNum==12 || itemNum==14 || itemNum==15 || itemNum==16 || itemNum==18){
			// The numbers listed are exactly those whose code ends in "s" (2, 4, …, 14, 15, 16,
			// 18) and they earn itemPointS. Every other number earns itemPointW.
			user.itemPoint+=mv.activity.itemPointS;
		}else{
			user.itemPoint+=mv.activity.itemPointW;
		}
	}

	/**
	 * アイテムアクション設定
	 * @param user
	 * @param itemNum
	 */
	void setItemAction(DataUnit user, int itemNum){
		// 準備
		final MainView mv = this.mainView;
		final GameMap map = mv.map;
		final GameSound se = mv.sound;
		final GameEffect eff = mv.effect;
		final Handler handler = mv.activity.handler;

		final DataUnit unit = user;

		// 名前を表示
		user.setMotionJump();
		// The unit jumps and shows the item name, then the map log records the item as
		// itemNum+100, so item 7 logs as 107.
		user.setTalk(getItemName(itemNum));

		// ログを表示(+100)
		map.setLog(itemNum+100,user);

		// Items 7, 8 and 11 to 15 act on this opponent; the rest act on the user.
		final DataUnit unitEnemy = mv.getOpponentUnit(user);

		int d;
		// Several cases change HP or status only when b1 (user) or b2 (opponent) holds. Otherwise
		// only sound and visual effects play for that unit.
		boolean b1 = unit.isMy || unit.isCPU;
		boolean b2 = unitEnemy.isMy || unitEnemy.isCPU;

		// アイテムごとにアクション変化
		switch(itemNum){
		case 1:	// HP回復(弱)
			eff.setEffectUnit(GameEffect.EFF_HP_HEAL1, unit);
			if(b1){
				// getDamage gives an amount for the 0.5 factor, and it is passed negated to
				// setDamageHeal.
				d = unit.getDamage(0.5f);
				map.setDamageHeal(unit,-d);
			}
			break;
		case 2:	// HP回復(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_HP_HEAL2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.HEAL);
						eff.setEffectUnit(GameEffect.EFF_HP_HEAL1, unit);
						unit.stAutoHeal = 1;
					}
				},
				500	);
			break;
		case 3:	// 行動回復(弱)
			se.playSE(GameSound.GAUGE);
			eff.setEffectUnit(GameEffect.EFF_ACT_HEAL1, unit);
			// Assigned, not added, so a second use before it is consumed does not stack.
			unit.actValPlusTemp = 500f;
			break;
		case 4:	// 行動回復(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_ACT_HEAL2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.GAUGE);
						eff.setEffectUnit(GameEffect.EFF_ACT_HEAL1, unit);
						unit.stActSpdUp = 1;
						// The multiplier is applied once here. doChange reapplies it after it
						// reinitialises the gauge rates.
						unit.actValPlus *= 2.7f;
					}
				},
				500	);
			break;
		case 5:	// 必殺回復(弱)
			se.playSE(GameSound.GAUGE);
			eff.setEffectUnit(GameEffect.EFF_SP_HEAL1, unit);
			unit.sklValPlusTemp = 500f;
			break;
		case 6:	// 必殺回復(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_SP_HEAL2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.GAUGE);
						eff.setEffectUnit(GameEffect.EFF_SP_HEAL1, unit);
						unit.stSklSpdUp = 1;
						// The skill rate is boosted the same way with factor 8.0, and doChange
						// reapplies it too.
						unit.sklValPlus *= 8.0f;
					}
				},
				500	);
			break;
		case 7:	// サンダー(弱)
			se.playSE(GameSound.THUNDER);
			eff.setEffectUnit(GameEffect.EFF_THUNDER1, unitEnemy);
			if(b2){
				d = unitEnemy.getDamage(0.23f);
				map.setDamage(unitEnemy, d);
			}
			break;
		case 8: // サンダー(強)
			se.playSE(GameSound.ELECT);
			eff.setEffectCell(GameEffect.EFF_THUNDER2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.THUNDER,1f);
						eff.setEffectUnit(GameEffect.EFF_THUNDER1, unitEnemy);
						if(b2){
							int d = unitEnemy.getDamage(0.46f);
							map.setDamage(unitEnemy, d);
						}
					}
				},
				500	);
			break;
		case 9: // 蘇生(弱)
			se.playSE(GameSound.HEAL);
			eff.setEffectUnit(GameEffect.EFF_REVIVE1, unit);
			// 蘇生判定
			if(b1){
				if(unit.stRevive == 0){
					// nextInt(3) returns 0, 1 or 2, so stReviveResult is 0 one time in three and 1
					// otherwise. The stRevive check stops a second weak use from rerolling it.
					int rand = new Random().nextInt(3);
					unit.stReviveResult = (rand==0) ? 0 : 1;
					unit.stRevive = 1;
				}
			}
			break;
		case 10: // 蘇生(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_HP_HEAL2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.HEAL);
						eff.setEffectUnit(GameEffect.EFF_REVIVE2, unit);
						if(b1){
							// Overwrites any weak revive, because canUseItem allows item 10 while
							// stRevive is 0 or 1.
							unit.stReviveResult = 2;
							unit.stRevive = 2;
						}
					}
				},
				500	);
			break;
		case 11: // 暗闇(弱)
			se.playSE(GameSound.POISON);
			eff.setEffectUnit(GameEffect.EFF_DARK1, unitEnemy);
			if(b2){
				// Level 1 darkness; the strong item sets 2 and may replace an active level 1.
				unitEnemy.stDark = 1;
			}
			break;
		case 12: // 暗闇(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_DARK2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.POISON,1f);
						eff.setEffectUnit(GameEffect.EFF_DARK1, unitEnemy);
						if(b2){
							unitEnemy.stDark = 2;
						}
					}
				},
				500	);
			break;
		case 13: // 毒(弱)
			se.playSE(GameSound.POISON);
			eff.setEffectUnit(GameEffect.EFF_POISON1, unitEnemy);
			if(b2){
				// The weak poison starts only on an unpoisoned unit, so an active poison keeps its
				// counters.
				if(unitEnemy.stPoison == 0){
					unitEnemy.stPoisonCount = 0;
					unitEnemy.stPoisonDmgCount = 0;
					unitEnemy.stPoison = 1;
				}
			}
			break;
		case 14: // 毒(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_POISON2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.POISON,1f);
						eff.setEffectUnit(GameEffect.EFF_POISON1, unitEnemy);
						if(b2){
							// The strong poison resets both counters even when it upgrades an
							// active level 1 poison.
							unitEnemy.stPoisonCount = 0;
							unitEnemy.stPoisonDmgCount = 0;
							unitEnemy.stPoison = 2;
						}
					}
				},
				500	);
			break;
		case 15: // チェンジ
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_CHANGE, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.COOP,1f);
						// Swaps attack, defence and agility between the opponent and the user 500
						// ms after the cell effect.
						doChange(unitEnemy, unit);
					}
				},
				500	);
			break;
		case 16: // 万能薬
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_HP_HEAL2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.GAUGE);
						eff.setEffectUnit(GameEffect.EFF_ST_HEAL, unit);
						if(b1){
							// Factor 1.0 is used for the heal before poison, darkness and stop are
							// cleared and both gauge temps are set to 1000.
							int d = unit.getDamage(1.0f);
							map.setDamageHeal(unit,-d);
							unit.stPoison=0;
							unit.stDark=0;
							unit.stStop=0;
							unit.actValPlusTemp=1000f;
							unit.sklValPlusTemp=1000f;
						}
					}
				},
				500	);
			break;
		case 17: // 窮鼠(弱)
			se.playSE(GameSound.GAUGE);
			eff.setEffectUnit(GameEffect.EFF_RAT1, unit);
			// Only sets level 1 from 0; the strong item sets 2 unconditionally.
			if(unit.stRat == 0){
				unit.stRat = 1;
			}
			break;
		case 18: // 窮鼠(強)
			se.playSE(GameSound.WIND,1f);
			eff.setEffectCell(GameEffect.EFF_RAT2, 4, 5);
			handler.postDelayed(new Runnable(){
					public void run() {
						se.playSE(GameSound.GAUGE,1f);
						eff.setEffectUnit(GameEffect.EFF_RAT1, unit);
						unit.stRat = 2;
					}
				},
				500	);
			break;
		// Any other number gets only the jump, talk and log above.
		default:
		}
	}

	/**
	 * チェンジ（攻撃・防御・速度の能力入れ替え）
	 * @param u1
	 * @param u2
	 */
	private void doChange(DataUnit u1, DataUnit u2){
		// The values of u1 are saved first, so the swap needs no more temporaries.
		int atk = u1.atk;
		int def = u1.def;
		int agi = u1.agi;

		u1.atk = u2.atk;
		u1.def = u2.def;
		u1.agi = u2.agi;

		u2.atk = atk;
		u2.def = def;
		u2.agi = agi;

		// defSave is set to the swapped defence, so a later defence restore uses the new value.
		u1.defSave = u1.def;		// 防御維持用
		u2.defSave = u2.def;

		mainView.status.upDateStatus();

		// Gauge rates are reinitialised after the swap. The loop then reapplies the 2.7 and 8.0
		// multipliers for units whose strong gauge item is active, which setItemAction had applied
		// only once.
		mainView.initGaugeValPlus();
		for(DataUnit obj:mainView.unitData){
			if(obj.stActSpdUp==1 ){obj.actValPlus *= 2.7f;}// 行動回復(強)作動中
			if(obj.stSklSpdUp==1 ){obj.sklValPlus *= 8.0f;}// 必殺回復(強)作動中
		}

		// チェンジ状態
		u1.stChange = 1;
		// Both units are marked, and canUseItem rejects item 15 while the opponent's stChange is
		// non-zero.
		u2.stChange = 1;
	}

	/**
	 * ボタンアップデート
	 */
	void btnUpDate(){

		final MainView mv = mainView;
		final DataUnit unit = mv.my;

		// A pending use, a dead local unit or an ended battle greys every button without checking
		// the items.
		if(itemUseState != 0 || unit.isDeath || mv.isEndBattle){
			for(DataItemButton obj:itemBtnList){
				obj.setFilterBlack(true);
			}
			return;
		}

		DataUnit unitEnemy = mv.getOpponentUnit(unit);
		int num;

		// Each button is greyed or cleared from its item's current rule, so this must run again
		// after any state change to keep the filters current.
		for(DataItemButton obj:itemBtnList){
			num = (Integer)obj.getTag();

			if(canUseItem(unit,unitEnemy,num)){
				// 使用可能
				obj.setFilterBlack(false);

			}else{
				// 使用不可
				obj.setFilterBlack(true);

			}
		}
	}

	/**
	 * 使用可否
	 * @param unit
	 * @param unitEnemy
	 * @param itemNum
	 * @return
	 */
	private boolean canUseItem(DataUnit unit, DataUnit unitEnemy, int itemNum){

		// Each case returns true when the effect would change something. Any case that fails, or
		// an unknown number, falls through to false.
		switch(itemNum){
		case 1:	// HP回復(弱)
			if(unit.hp < unit.maxHp)return true;
			break;
		case 2:	// HP回復(強)
			if(unit.stAutoHeal == 0)return true;
			break;
		case 3:	// 行動回復(弱)
			// Gauges at 1000 or more block the weak gauge items, and likewise sklVal for item 5.
			if(unit.actVal < 1000f)return true;
			break;
		case 4:	// 行動回復(強)
			if(unit.stActSpdUp == 0)return true;
			break;
		case 5:	// 必殺回復(弱)
			if(unit.sklVal < 1000f)return true;
			break;
		case 6:	// 必殺回復(強)
			if(unit.stSklSpdUp == 0)return true;
			break;
		case 7:	// サンダー(弱)
			// Both thunders need the opponent above 1 HP.
			if(unitEnemy.hp > 1)return true;
			break;
		case 8: // サンダー(強)
			if(unitEnemy.hp > 1)return true;
			break;
		case 9: // 蘇生(弱)
			if(unit.stRevive == 0)return true;
			break;
		case 10: // 蘇生(強)
			// Strong items accept level 0 or level 1 so they can upgrade a weak effect; items 12,
			// 14 and 18 follow the same rule.
			if(unit.stRevive == 0 || unit.stRevive == 1)return true;
			break;
		case 11: // 暗闇(弱)
			if(unitEnemy.stDark == 0)return true;
			break;
		case 12: // 暗闇(強)
			if(unitEnemy.stDark == 0 || unitEnemy.stDark == 1)return true;
			break;
		case 13: // 毒(弱)
			if(unitEnemy.stPoison == 0)return true;
			break;
		case 14: // 毒(強)
			if(unitEnemy.stPoison == 0 || unitEnemy.stPoison == 1)return true;
			break;
		case 15: // チェンジ
			if(unitEnemy.stChange == 0)return true;
			break;
		case 16: // 万能薬
			// The cure-all is always usable while the buttons are enabled.
			return true;
		case 17: // 窮鼠(弱)
			if(unit.stRat == 0)return true;
			break;
		case 18: // 窮鼠(強)
			if(unit.stRat == 0 || unit.stRat == 1)return true;
			break;
		default:
		}

		return false;
	}

	/**
	 * キャンバスクリッピング
	 */
	void canvasClipping(Canvas canvas){

		if(isClipCanvas){
			// Region.Op.DIFFERENCE removes clipRect from the drawable area, so nothing drawn on
			// this canvas lands under the open panel.
			canvas.clipRect(this.clipRect, Region.Op.DIFFERENCE);
		}
	}

	/**
	 * デッキを開く
	 */
	private void openBox(){

		// The buttons are refreshed before the panel shows, so the filters match the current
		// state.
		if(state == STATE_CLOSE){
			// 更新
			btnUpDate();
			// 開く
			setBoxHidden(false);
		}
	}

	/**
	 * デッキを閉じる
	 */
	void closeBox(){

		if(state == STATE_OPEN){
			// 閉じる
			setBoxHidden(true);
		}
	}

	/**
	 * デッキクリック
	 */
	void openCloseBox(){

		// During a slide the state has not changed yet, so a second tap repeats the same request,
		// which setBoxHidden then ignores.
		if(state == STATE_CLOSE){
			// 開く
			openBox();

		}else{
			// 閉じる
			closeBox();
		}
	}

	boolean isOpen(){
		return (state == STATE_OPEN);
	}

	/**
	 * デッキボックス開閉（表示・非表示反転させる）
	 */
	private void setBoxHidden(boolean hide){

		// アニメーション中は処理しない
		if(doAnimation){
			return;
		}
		// Set before the animators start; only their end callbacks clear it.
		doAnimation = true;

		GameSound snd = mainView.sound;

		// The slide distance is the layout's current height, read on each call.
		int h = boxLayout.getHeight();

		// 非表示処理
		if(hide){
			snd.playSE(GameSound.FLK);

			// boxLayout移動
			ObjectAnimator listTransAnim = ObjectAnimator.ofFloat(boxLayout, "translationY", -h, 0);
			listTransAnim.setDuration(100);
			listTransAnim.setInterpolator(new AccelerateInterpolator());
			listTransAnim.addListener(new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animation) {
						// Visibility, state, clipping and the guard all reset only when the slide
						// has finished.
						boxLayout.setVisibility(View.INVISIBLE);
						// ステータス変更
						state = STATE_CLOSE;
						// set clip
						isClipCanvas = false;
						// アニメーション完了
						doAnimation = false;
					}
				});
			listTransAnim.start();

			// 表示処理
		}else{

			// 準備
			boxLayout.setVisibility(View.VISIBLE);
			// set clip
			isClipCanvas = true;

			snd.playSE(GameSound.FLK);

			// boxLayout移動
			ObjectAnimator transAnim = ObjectAnimator.ofFloat(boxLayout, "translationY", 0, -h);
			transAnim.setDuration(100);
			transAnim.setInterpolator(new DecelerateInterpolator());
			transAnim.addListener(new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animation) {
						// ステータス変更
						state = STATE_OPEN;
						// アニメーション完了
						doAnimation = false;
					}
				});
			transAnim.start();
		}

	}

	/**
	 * CPUがランダムでアイテムを使用する
	 * @param cpu
	 */
	void cpuAICheckDoItem(final DataUnit cpu){

		int max = itemBtnList.size();
		// With an empty item list the CPU does nothing. The CPU makes one random pick per call and
		// does nothing if that item cannot be used now.
		if(max == 0)return;
		// One random pick per call. With 3 buttons, nextInt(3) gives index 0, 1 or 2, and an item
		// that fails canUseItem just means no action this time.
		int rand = new Random().nextInt(max);

		DataItemButton btn = itemBtnList.get(rand);
		int num = (Integer)btn.getTag();

		boolean b = canUseItem(cpu, mainView.getOpponentUnit(cpu),num);
		if(b){
			// Goes through the same pending-use path as a tap, including the isUseNG check and the
			// server round trip.
			onClickBtnItem(btn);
		}
	}

	/**
	 * load bitmap
	 */
	void loadBitmap(){
		// デッキ背景画像
		bmpBack = loadBitmapName("item_deck_bar");
	}

	/**
	 * initDraw
	 */
	void initDraw(int mapHeight){

		final MainActivity ctx = mainView.activity;

		// boxLayout
		boxLayout = new RelativeLayout(ctx);
		// Starts hidden, which matches state CLOSE.
		boxLayout.setVisibility(View.INVISIBLE);
		// The panel is placed with its top at mapHeight. Opening lifts it by its height, into the
		// band that clipRect covers.
		ctx.addViewDesignSize(boxLayout,0,mapHeight,BOX_WIDTH,BOX_HEIGHT);

		// clip set
		clipRect = new Rect(0,mapHeight-BOX_HEIGHT,BOX_WIDTH,mapHeight-BOX_HEIGHT+BOX_HEIGHT);

		// 背面
		ImageView iv = new ImageView(ctx);
		// FIT_XY stretches the background to the full 1440 × 224 panel.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageBitmap(bmpBack);
		imgViewBack = iv;
		ctx.addViewDesignSize(boxLayout,iv,0,0,BOX_WIDTH,BOX_HEIGHT);

		// ボタンの作成
		createItemBtn(boxLayout);
	}

	/**
	 * ボタン作成
	 * @param parent
	 */
	private void createItemBtn(RelativeLayout parent){

		final MainActivity act = mainView.activity;
		final DataUnit user = mainView.my;
		// Design-size dimensions of one button, also used for the horizontal step between slots.
		int iSize = 216;				// 制作サイズ高さ
		int iWidth = 261;				// 制作サイズ横幅

		itemBtnList = new ArrayList<DataItemButton>();
		// Any exception here is logged and ends the loop. Buttons added before it stay in
		// itemBtnList, and a null deckInfo leaves the list empty.
		try{
			// デッキ情報からアイテムのリストを作成
			String[] arr = user.deckInfo.split("-");
			int max = arr.length;
			String s;
			Bitmap b;
			int num;
			String name;
			int index = 0;

			for(int i=0; i<max; i++){
				s = arr[i];

				// Empty segments, as from "--" or a leading "-", are skipped without using up a
				// slot.
				if(!s.equals("")){
					num = getItemNum(s);
					// An unknown code gives 0 and no button, but the index still advances, so its
					// slot stays empty.
					if(num > 0){// アイテム番号チェック

						// 画像読み込み
						b = loadBitmapName(s);
						name = getItemName(num);

						// ボタン作成
						DataItemButton btn = new DataItemButton(act);
						btn.setBitmap(b);
						btn.setText(name);
						btn.setSize(iWidth,iSize);
						btn.setTag(num);

						btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){

									// ボタン押下
									onClickBtnItem(v);
								}
							});
						// Button x is pad + iWidth × index; index 2 gives 53 + 522 = 575, with y
						// fixed at 6.
						final int pad = 53;
						// 配置
						act.addViewDesignSize(parent,btn,pad+iWidth*index,6,iWidth,iSize);

						itemBtnList.add(btn);						// リストに追加
					}
					index++;
				}
			}
		}catch(Exception e){
			// 失敗
			Log.e("GameItem", "createItemBtn", e);
		}


	}

	/**
	 * load bitmap
	 */
	private Bitmap loadBitmapName(String name){
		final MainActivity act = mainView.activity;
		// The drawable id comes from the resource name, so each deck code must also be a drawable
		// name.
		int id = act.getId(name,"drawable");
		return BitmapFactory.decodeResource(act.getResources(), id);
	}

	/**
	 * アイテム文字列から数値表示
	 * @param s
	 * @return
	 */
	private int getItemNum(String s){

		// Stays 0 for null or unrecognised codes, and createItemBtn uses 0 to skip the entry.
		int num = 0;				// 未設定は0

		if(s!=null){
			if(s.equals("item0_1w")){
				num = 1;
			}else if(s.equals("item0_1s")){
				num = 2;
			}else if(s.equals("item12_1w")){
				num = 3;
			}else if(s.equals("item12_1s")){
				num = 4;
			}else if(s.equals("item12_2w")){
				num = 5;
			}else if(s.equals("item12_2s")){
				num = 6;
			}else if(s.equals("item0_6w")){
				num = 7;
			}else if(s.equals("item0_6s")){
				num = 8;
			}else if(s.equals("item0_2w")){
				num = 9;
			}else if(s.equals("item0_2s")){
				num = 10;
			}else if(s.equals("item0_5w")){
				num = 11;
			}else if(s.equals("item0_5s")){
				num = 12;
			}else if(s.equals("item0_3w")){
				num = 13;
			}else if(s.equals("item0_3s")){
				num = 14;
			}else if(s.equals("item0_4s")){
				num = 15;
			}else if(s.equals("item0_7s")){
				num = 16;
			}else if(s.equals("item0_8w")){
				num = 17;
			}else if(s.equals("item0_8s")){
				num = 18;
			}
		}
		return num;
	}

	String getItemName(int num){
		// Numbers outside 1 to 18 return an empty name in either language.
		String name = "";
		if(mainView.activity.isJapan){
			switch(num){
			case 1: name = "HP回復(弱)";	break;
			case 2: name = "HP回復(強)";	break;
			case 3: name = "行動回復(弱)";	break;
			case 4: name = "行動回復(強)";	break;
			case 5: name = "必殺回復(弱)";	break;
			case 6: name = "必殺回復(強)";	break;
			case 7: name = "サンダー(弱)";	break;
			case 8: name = "サンダー(強)";	break;
			case 9: name = "蘇生(弱)";		break;
			case 10: name = "蘇生(強)";		break;
			case 11: name = "暗闇(弱)";		break;
			case 12: name = "暗闇(強)";		break;
			case 13: name = "毒(弱)";		break;
			case 14: name = "毒(強)";		break;
			case 15: name = "チェンジ";		break;
			case 16: name = "万能薬";		break;
			case 17: name = "窮鼠(弱)";		break;
			case 18: name = "窮鼠(強)";		break;
			}
		}else{
			switch(num){
			case 1: name = "Heal(w)";	break;
			case 2: name = "Heal(s)";	break;
			case 3: name = "Turn(w)";	break;
			case 4: name = "Turn(s)";	break;
			case 5: name = "SP(w)";	break;
			case 6: name = "SP(s)";	break;
			case 7: name = "Thunder(w)";	break;
			case 8: name = "Thunder(s)";	break;
			case 9: name = "Revive(w)";		break;
			case 10: name = "Revive(s)";		break;
			case 11: name = "Darkness(w)";		break;
			case 12: name = "Darkness(s)";		break;
			case 13: name = "Poison(w)";		break;
			case 14: name = "Poison(s)";		break;
			case 15: name = "Change(s)";		break;
			case 16: name = "HealStatus(s)";		break;
			case 17: name = "Rat(w)";		break;
			case 18: name = "Rat(s)";		break;
			}
		}
		return name;
	}

	/**
	 * 暗号文
	 * @param info
	 * @return
	 */
	private String GetEncryptionText(int userId, String info) {
	/*
	 *	 機能
	 *		文字列を受け取りこの文字列を暗号化する
	 *	 Parameters:
	 *		info 暗号化前の文字列
	 *	 戻値:
	 *		ret 暗号化後の文字列
	 *
	 */
		final long bPrime = 31;
		// The user id is split by 31 into a quotient and a remainder; 100 gives 3 and 7.
		long bKey = userId / bPrime;
		long bPassword = userId % bPrime;

		long bPrimeDen = 41;
		long bPasswordNum = 7;

		int bSplitCnt = 2;
		String[] splitKey = new String[bSplitCnt];
		long[] bEncrypt1 = new long[bSplitCnt];
		long[] bEncrypt2 = new long[bSplitCnt];

		int i;
		// Both segment strings start empty and both result pairs start at zero, so unused slots
		// add nothing.
		for ( i = 0; i < bSplitCnt; i++ ) {
			splitKey[i] = "";
			bEncrypt1[i] = 0;
			bEncrypt2[i] = 0;
		}

		String strCode;
		int bBackSlash = 0;
		// Each character other than an underscore is appended as its GetAlphabetNum number in
		// decimal. Each underscore closes the current segment, up to two.
		for ( i = 0; i < info.length(); i++ ) {
			if ( "_".equals(String.valueOf(info.charAt(i))) ) {
				if ( bBackSlash < bSplitCnt ) {
					// A closed segment's digits are parsed as a long and multiplied by 7, then
					// split by 41 into a quotient and a remainder.
					long blKey = Long.parseLong(splitKey[bBackSlash]);
					long blWkKey = blKey * bPasswordNum;
					bEncrypt1[bBackSlash] = blWkKey / bPrimeDen;
					bEncrypt2[bBackSlash] = blWkKey % bPrimeDen;
					bBackSlash++;
				}
			} else {
				splitKey[bBackSlash] += String.valueOf( GetAlphabetNum( String.valueOf(info.charAt(i)) ) );
			}
		}

		// With one underscore, as in every item code, the text after it stays open until here.
		// "1w" gives "38"+"33" = 3833, ×7 = 26831, which splits into 654 and 17.
		if ( bBackSlash == 1 ) {
			long blKey = Long.parseLong(splitKey[bBackSlash]);
			long blWkKey = blKey * bPasswordNum;
			bEncrypt1[bBackSlash] = blWkKey / bPrimeDen;
			bEncrypt2[bBackSlash] = blWkKey % bPrimeDen;
		}

		// A check value sums the key, the password and every pair; only its remainder modulo 37 is
		// sent.
		long bEncProp = bKey + bPassword;
		for ( i = 0; i <= bBackSlash; i++ ) {
			bEncProp += bEncrypt1[i] + bEncrypt2[i];
		}

		// The format is check,key,password, then an e1,e2 pair for each segment, each followed by
		// a comma, including the last.
		strCode = String.valueOf(bEncProp % 37) + "," + String.valueOf(bKey) + "," + String.valueOf(bPassword) + ",";
		for ( i = 0; i <= bBackSlash; i++ ) {
			strCode += String.valueOf(bEncrypt1[i]) + "," + String.valueOf(bEncrypt2[i]) + ",";
		}

		return strCode;
	}

	/**
	 * アルファベットを元に数値を求める
	 * @param inputStr
	 * @return alphabetNum
	 */
	private int GetAlphabetNum( String inputStr ) {
		// Letters map to 11 to 36 and digits to 37 to 46, all two digits wide. Any other character
		// maps to 0 and adds a single digit.
		int alphabetNum = 0;
		if ( inputStr.equals("a") ) { alphabetNum = 11;
		} else if ( inputStr.equals("b") ) { alphabetNum = 12;
		} else if ( inputStr.equals("c") ) { alphabetNum = 13;
		} else if ( inputStr.equals("d") ) { alphabetNum = 14;
		} else if ( inputStr.equals("e") ) { alphabetNum = 15;
		} else if ( inputStr.equals("f") ) { alphabetNum = 16;
		} else if ( inputStr.equals("g") ) { alphabetNum = 17;
		} else if ( inputStr.equals("h") ) { alphabetNum = 18;
		} else if ( inputStr.equals("i") ) { alphabetNum = 19;
		} else if ( inputStr.equals("j") ) { alphabetNum = 20;
		} else if ( inputStr.equals("k") ) { alphabetNum = 21;
		} else if ( inputStr.equals("l") ) { alphabetNum = 22;
		} else if ( inputStr.equals("m") ) { alphabetNum = 23;
		} else if ( inputStr.equals("n") ) { alphabetNum = 24;
		} else if ( inputStr.equals("o") ) { alphabetNum = 25;
		} else if ( inputStr.equals("p") ) { alphabetNum = 26;
		} else if ( inputStr.equals("q") ) { alphabetNum = 27;
		} else if ( inputStr.equals("r") ) { alphabetNum = 28;
		} else if ( inputStr.equals("s") ) { alphabetNum = 29;
		} else if ( inputStr.equals("t") ) { alphabetNum = 30;
		} else if ( inputStr.equals("u") ) { alphabetNum = 31;
		} else if ( inputStr.equals("v") ) { alphabetNum = 32;
		} else if ( inputStr.equals("w") ) { alphabetNum = 33;
		} else if ( inputStr.equals("x") ) { alphabetNum = 34;
		} else if ( inputStr.equals("y") ) { alphabetNum = 35;
		} else if ( inputStr.equals("z") ) { alphabetNum = 36;
		} else if ( inputStr.equals("0") ) { alphabetNum = 37;
		} else if ( inputStr.equals("1") ) { alphabetNum = 38;
		} else if ( inputStr.equals("2") ) { alphabetNum = 39;
		} else if ( inputStr.equals("3") ) { alphabetNum = 40;
		} else if ( inputStr.equals("4") ) { alphabetNum = 41;
		} else if ( inputStr.equals("5") ) { alphabetNum = 42;
		} else if ( inputStr.equals("6") ) { alphabetNum = 43;
		} else if ( inputStr.equals("7") ) { alphabetNum = 44;
		} else if ( inputStr.equals("8") ) { alphabetNum = 45;
		} else if ( inputStr.equals("9") ) { alphabetNum = 46;
		}

		return alphabetNum;
	}

	/**
	 * アイテムコード取得
	 * @param num
	 * @return
	 */
	private String getItemCode(int num){
		// The inverse of getItemNum; numbers outside 1 to 18 give an empty code.
		String roomName = "";
		switch(num){
		case 1: roomName = "item0_1w";	break;
		case 2: roomName = "item0_1s";	break;
		case 3: roomName = "item12_1w";	break;
		case 4: roomName = "item12_1s";	break;
		case 5: roomName = "item12_2w";	break;
		case 6: roomName = "item12_2s";	break;
		case 7: roomName = "item0_6w";	break;
		case 8: roomName = "item0_6s";	break;
		case 9: roomName = "item0_2w";	break;
		case 10: roomName = "item0_2s";	break;
		case 11: roomName = "item0_5w";	break;
		case 12: roomName = "item0_5s";	break;
		case 13: roomName = "item0_3w";	break;
		case 14: roomName = "item0_3s";	break;
		case 15: roomName = "item0_4s";	break;
		case 16: roomName = "item0_7s";	break;
		case 17: roomName = "item0_8w";	break;
		case 18: roomName = "item0_8s";	break;
		}
		return roomName;
	}

	void doRelease() {
		if (imgViewBack != null) {
			// The drawable is detached before bmpBack is recycled, so the view no longer draws the
			// recycled bitmap.
			imgViewBack.setImageDrawable(null);
			imgViewBack = null;
		}
		if (bmpBack != null) {
			bmpBack.recycle();
		}
		// Each button frees its own resources. Afterwards itemBtnList is null, so btnUpDate,
		// cpuAICheckDoItem and createItemAction must not run.
		if(itemBtnList != null){
			for(DataItemButton obj:itemBtnList)obj.doRelease();
			itemBtnList = null;
		}
	}
}
