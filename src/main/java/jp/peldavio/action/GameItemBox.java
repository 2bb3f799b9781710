/*
 * Runs a sliding five-slot item bar for the battle screen. The constructor loads and scales its
 * images, and init must then fill the slots from the codes in myItem before draw runs. Each frame,
 * upDate moves the bar through RIGHT to OPEN and LEFT to CLOSE, and while open it recomputes which
 * slots are usable from both units' flags; draw renders the result. A tap on a usable slot, or
 * autoBattleUseItem, reserves useItemFlag and sends an encoded item code through mView.libUDP;
 * setUseItem later applies it via setDoItem, which edits DataUnit fields and empties the slot.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Random;

//アイテムボックス
public class GameItemBox{
	private BattleView mView;
	private BattleActivity mActivity;
	private static final int BOX_WIDTH = 800;			//ボックス幅
	private static final int BOX_HEIGHT = 114;			//ボックス高さ
	private static final int BOX_TOP = 1236;			//Yオフセット
	/**
	 * The bar starts fully off-screen at -800. upDate moves mBoxScrollX between here and 0 by
	 * BOX_SPEED per call, so a full slide takes five calls: -800 plus 4×170 is -120, and the fifth
	 * step overshoots and is clamped to 0.
	 */
	private static final float BOX_CLOSE_X = -800;		//閉じた時のX座標
	private static final int BOX_SPEED = 170;			//開閉スピード

	/**
	 * Swipe area for touchMove, x 0–800 and y 1236–1350; both ends of the drag must fall inside
	 * it.
	 */
	private static final RectF BOX_RECT = new RectF( 0, BOX_TOP, BOX_WIDTH, BOX_TOP+BOX_HEIGHT );	//ボックス操作判定
	private static final int ITEM_WIDTH = 145;			//アイテム幅
	private static final int ITEM_HEIGHT = 120;			//アイテム高さ
	/**
	 * mItemNum, mItemRect, mItemNameLable and mButtonFlag are all sized by this count.
	 */
	private static final int MAX_ITEM_SLOT = 5;			//アイテムスロット
	/**
	 * RIGHT means sliding open and LEFT means sliding closed; upDate turns them into OPEN and
	 * CLOSE on the frame the slide ends.
	 */
	static final int STATE_CLOSE = 0;					//表示状態
	static final int STATE_OPEN = 1;
	static final int STATE_RIGHT = 2;
	static final int STATE_LEFT = 3;

	private Bitmap mBoxImg;								//ボックス
	private Bitmap[] mItemImg;							//アイテム
	private Bitmap mBlackImg;							//アイテムの黒幕
	private Bitmap mItemBtnImg;
	private Rect mItemBtnSrc = new Rect(0,0,128,128);
	/**
	 * The button is drawn 90×90 at (310,1250), taking the top-left 128×128 pixels of its unscaled
	 * image.
	 */
	private RectF mItemBtnDst = new RectF(310,1250,310+90,1250+90);

	/**
	 * Per-slot usability set by upDate only while OPEN. A false value dims the icon in draw and
	 * blocks taps in touchUp; closeBox and closeBoxAbs clear every entry.
	 */
	private boolean[] mButtonFlag;						//ボタンフラグ

	/**
	 * Added to each slot's left edge in draw so the icons slide with the bar.
	 */
	private float mBoxScrollX = BOX_CLOSE_X;				//ボックスのスクロールX座標
	/**
	 * Hyphen-separated item codes such as item0_1w; init splits this, so it must be set first.
	 */
	String myItem;										//所持アイテムの文字列
	/**
	 * Item number 1–18 per slot, or 0 for empty; setDoItem writes 0 back after the player uses the
	 * slot.
	 */
	private int[] mItemNum = new int[MAX_ITEM_SLOT];	//各アイテムスロットのアイテム番号
	private RectF[] mItemRect = new RectF[MAX_ITEM_SLOT];	//アイテム判定
	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];			//アイテムの名前
	int state = STATE_CLOSE;
	/**
	 * Raised in setDoItem by itemPointS or itemPointW for each item the player (teamKind 0) uses.
	 */
	int itemPoint;									//アイテムポイント

	static final int JUMP_COUNT = 9;
	/**
	 * While this is not -1, touchUp and autoBattleUseItem refuse another item, so at most one
	 * request waits for setUseItem.
	 */
	int useItemFlag = -1;								//使用中のスロット(-1:未使用)

	/**
	* コンストラクタ
	* @param view ボタンを利用するビュークラス
	*/	
	public GameItemBox( BattleView view ){
		mView = view;
		mActivity  = mView.activity;
		
		//ボックス系の読み込み
		android.content.res.Resources res = view.resources;
		Bitmap tmp;
		Bitmap tmp2;
		// Each resource is decoded, scaled to display size, and the decoded original is recycled
		// at once, so only the scaled copy is kept.
		tmp = BitmapFactory.decodeResource( res, mActivity.getId("money_item_bar", "drawable") );
		mBoxImg = Bitmap.createScaledBitmap( tmp, BOX_WIDTH, BOX_HEIGHT, true );
		tmp.recycle();

		//アイテムボックスの四角セット
		for( int i = 0; i < MAX_ITEM_SLOT; i++ ){
			// Slots sit side by side from x = 30 with no gap; slot 2, for example, spans 320 to
			// 465. These rects are used unshifted for touch tests.
			float offset = i * (ITEM_WIDTH+0) + 30;

			mItemRect[i] = new RectF( offset, BOX_TOP, offset+ITEM_WIDTH, BOX_TOP+ITEM_HEIGHT );
		}

		//アイテムの読み込み
		mItemImg = new Bitmap[18];
		// Images load by name money_item1 to money_item18, so index n-1 holds item number n, which
		// draw and itemTalk rely on.
		for( int i = 0; i < mItemImg.length; i++ ){
			tmp2 = BitmapFactory.decodeResource( res,
				res.getIdentifier("money_item" +( i + 1 ), "drawable",mActivity.getPackageName()) );
			mItemImg[i] = Bitmap.createScaledBitmap( tmp2, ITEM_WIDTH, ITEM_HEIGHT, true );
			tmp2.recycle();
		}
		//黒幕の読み込み
		tmp2 = BitmapFactory.decodeResource( res, mActivity.getId("money_item_black_tb", "drawable"));
		mBlackImg = Bitmap.createScaledBitmap( tmp2, ITEM_WIDTH, ITEM_HEIGHT, true );
		tmp2.recycle();


		//アイテムボタン読み込み
		if("ja".equals(mView.lang)){
			// The button is not scaled here; draw maps mItemBtnSrc onto mItemBtnDst instead.
			mItemBtnImg = BitmapFactory.decodeResource(res, mActivity.getId("button_icon_item_ja", "drawable")); 
		}else{
			mItemBtnImg = BitmapFactory.decodeResource(res, mActivity.getId("button_icon_item_en", "drawable"));
		}

		mButtonFlag = new boolean[MAX_ITEM_SLOT];

	}

	/**
	* 新しい状態に更新します
	*/
	public void upDate(){

		// The position is clamped at the end of each slide so it never overshoots, and the state
		// changes to CLOSE or OPEN only on that clamping call.
		if( state == STATE_LEFT ){
			mBoxScrollX -= BOX_SPEED;
			if( mBoxScrollX < BOX_CLOSE_X ){
				mBoxScrollX = BOX_CLOSE_X;
				state = STATE_CLOSE;
			}
		}else if( state == STATE_RIGHT ){
			mBoxScrollX += BOX_SPEED;
			if( mBoxScrollX > 0 ){
				mBoxScrollX = 0;
				state = STATE_OPEN;
			}
		}

		//ボタンの設定
		if(state == STATE_OPEN){
			// unitData[0] is the player's unit and unitData[1] the opponent's. The darkness and
			// poison items (11–14) check the opponent's flags; the rest check the player's.
			DataUnit unit = mView.unitData[0];
			DataUnit eUnit = mView.unitData[1];
			int scene = mView.scene;
			for(int i = 0; i < MAX_ITEM_SLOT; i++){

				// Empty slots are marked usable, which is harmless because draw and touchUp skip
				// slot value 0. A real item is disabled when the player is dead or scene is not 6.
				if(mItemNum[i] == 0){
					mButtonFlag[i] = true;
				}else if(unit.deathFlag || scene != 6){
					mButtonFlag[i] = false;
				}else{
					// Level-1 items stay usable only while they would change something (HP below
					// max, a gauge under 1000). Level-2 items stay usable while their flag is
					// unset, and items 7, 8, 15 and 16 are always usable.
					if(mItemNum[i] == 1){
						//回復Lv1
						if(unit.hp < unit.maxHp){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}

					}else if(mItemNum[i] == 2){
						//回復Lv2
						if(unit.hpHeal == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 3){
						//行動回復Lv1
						if(unit.actVal < 1000){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 4){
						//行動回復Lv2
						if(unit.actSpdUp == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 5){
						//必殺回復LV1
						if(unit.sklVal < 1000){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 6){
						//必殺回復Lv2
						if(unit.sklSpdUp == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 7){
						//サンダーLv1
						mButtonFlag[i] = true;

					}else if(mItemNum[i] == 8){

						//サンダーLV2
						mButtonFlag[i] = true;
					}else if(mItemNum[i] == 9){
						//蘇生LV1
						if(unit.revive == false && unit.revive2 == false){
							// Either revive flag blocks level 1, but only revive2 blocks level 2,
							// so a strong item can follow a weak one and not the reverse;
							// darkness, poison and 17/18 follow the same pattern.
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 10){
						//蘇生LV2
						if(unit.revive2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 11){
						//暗闇LV1
						if(eUnit.dark == false && eUnit.dark2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 12){
						//暗闇LV2
						if(eUnit.dark2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 13){
						//毒LV1
						if(eUnit.poison == false && eUnit.poison2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 14){
						//毒LV2
						if(eUnit.poison2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 15){
						//チェンジ
						mButtonFlag[i] = true;
					}else if(mItemNum[i] == 16){
						//万能薬Lv1
						mButtonFlag[i] = true;
					}else if(mItemNum[i] == 17){//窮鼠
						if(unit.rat == false && unit.rat2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}else if(mItemNum[i] == 18){
						if(unit.rat2 == false){
							mButtonFlag[i] = true;
						}else{
							mButtonFlag[i] = false;
						}
					}
				}
			}
		}
	}

	/**
	* アイテムボックスを表示します
	* Canvasクラスを利用して描画を行います
	* @param canvas 描画に利用するCanvasクラス
	*/
	public void draw( Canvas canvas ){
		//アイテムボタン
		canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDst, null );

		//ここまで表示なら以降の描写は行わない
		if( state == STATE_CLOSE ){
			return;
		}
		//続いてアイテムボックスを表示
		canvas.drawBitmap( mBoxImg, mBoxScrollX, BOX_TOP, null );

		//アイテムボックスの中身を表示
		for( int i = 0; i < MAX_ITEM_SLOT; i++ ){
			// Icons are drawn during slides too, but names appear only when fully open. Because
			// flags are cleared on close and refreshed only while OPEN, every icon shows the black
			// overlay throughout both slides.
			if( mItemNum[i] > 0 ){					//アイテムのIDが入っていれば
				float offset = mItemRect[i].left + mBoxScrollX;	//スクロールを加味して座標を再設定
				// Item numbers start at 1 while the image array starts at 0.
				canvas.drawBitmap( mItemImg[mItemNum[i]-1], offset, BOX_TOP, null );
				if(state == STATE_OPEN){
					mItemNameLable[i].draw(canvas);
				}
				if(mButtonFlag[i] == false){
					canvas.drawBitmap(mBlackImg, offset, BOX_TOP, null);
				}

			}
		}
	}

	/**
	* タッチ中に呼ばれる関数
	* アイテムボックスの開け閉めを検出し処理します
	* @param start タッチ開始時の座標
	* @param last  タッチ最終位置の座標
	*/
	public void touchMove( PointF start, PointF last ){
		//左右のスワイプを検出
		if( state != STATE_OPEN ||
			BOX_RECT.contains( start.x, start.y ) == false || BOX_RECT.contains( last.x , last.y ) == false ){
			return;
		}

		// A leftward drag of more than 20 px inside the bar closes it. Rightward drags do nothing,
		// because only the button opens the bar.
		if( last.x - start.x < -20 ){

			closeBox();
		}

	}


	/**
	* タッチが離れた時に呼ばれる関数
	* @param start タッチ開始時の座標
	* @param last	 タッチ離した場所の座標
	* アイテムをクリックしたかどうかや
	* アイテムボックスを開け閉めのクリックかどうかを検出します
	* クリックのタイミングで処理します
	*/

	public void touchUp( PointF start, PointF last ){

		if( state == STATE_OPEN ){			//もしボックスが開いていれば

			//アイテムボックスにタッチしたかを判定
			for( int i = 0; i < MAX_ITEM_SLOT; i++ ){


				// A tap counts only if it starts and ends in the same usable, non-empty slot. The
				// rects ignore mBoxScrollX, which is always 0 while OPEN.
				if( mButtonFlag[i] == true &&
					mItemNum[i] != 0 &&
					mItemRect[i].contains( start.x, start.y ) &&	//開始時の座標と終了時の座標が同じ枠内か確認
					mItemRect[i].contains( last.x, last.y ) ){
					//選択したアイテムを処理します

					if(useItemFlag != -1){
						// Returns while another item is still waiting for setUseItem, so a second
						// request is not sent.
						return;
					}


					// This only reserves the slot; setUseItem applies the effect later by reading
					// useItemFlag.
					useItemFlag = i;

					int useItemNum = mItemNum[useItemFlag];
					String useItemCode = getItemCode(useItemNum);
					// The server gets the user id combined with the item code by
					// GetEncryptionText, not the slot or item number.
					String keyCode = GetEncryptionText(mView.unitData[0].userId, useItemCode);

					mView.libUDP.sendItemServer(keyCode);

					break;
				}
			}

		}else if(state == STATE_CLOSE){
			//アイテムボックスのアイコンをタッチしたか?
			if(mItemBtnDst.contains(start.x, start.y)&&
				mItemBtnDst.contains(last.x, last.y)){
				// A tap must start and end on the button to open the bar; during a slide (RIGHT or
				// LEFT) taps are ignored.
				openBox();
			}
		}
	}

	/**
	 * Picks an item without touch input. It gives up when action is 0 (one chance in three), and
	 * otherwise picks one of the five slots at random. If checkAutoUseItem allows that slot, it
	 * reserves and sends it the way touchUp does. An empty or unusable pick just ends the attempt.
	 */
	void autoBattleUseItem(DataUnit unit){

		if(useItemFlag != -1){
			return;
		}

		if(unit.deathFlag == true){
			//もう死んでいるので処理なし
			return;
		}

		Random rand = new Random();
		//自動で使う場合、使う使わないの判断をします
		int action = rand.nextInt(3);
		//使用しない
		if(action == 0){
			return;
		}

		//0~4までのスロットを選択します
		int item_number = rand.nextInt(5);
		if(checkAutoUseItem(item_number) == false){
			//選択したアイテムは使えないので
			return;
		}


		mView.activity.playSE(0);

		//選択したアイテムを処理します
		useItemFlag = item_number;

		int useItemNum = mItemNum[useItemFlag];
		String useItemCode = getItemCode(useItemNum);
		String keyCode = GetEncryptionText(unit.userId, useItemCode);

		mView.libUDP.sendItemServer(keyCode);
	}



	/**
	 * Uses the same per-item rules as upDate, for a single slot on demand. It has no death check,
	 * since autoBattleUseItem tests deathFlag on its own argument first.
	 */
	private boolean checkAutoUseItem(int index){

		boolean enable = false;

		DataUnit unit = mView.unitData[0];
		DataUnit eUnit = mView.unitData[1];
		int scene = mView.scene;

		if(mItemNum[index] == 0){
			//使用するアイテムがない
			return false;
		}


		if(scene != 6){
			//バトル中じゃない
			return false;
		}

		if(mItemNum[index] == 1){
			//回復Lv1
			if(unit.hp < unit.maxHp){
				enable = true;
			}

		}else if(mItemNum[index] == 2){
			//回復Lv2
			if(unit.hpHeal == false){
				enable = true;
			}
		}else if(mItemNum[index] == 3){
			//行動回復Lv1
			if(unit.actVal < 1000){
				enable = true;
			}
		}else if(mItemNum[index] == 4){
			//行動回復Lv2
			if(unit.actSpdUp == false){
				enable = true;
			}
		}else if(mItemNum[index] == 5){
			//必殺回復LV1
			if(unit.sklVal < 1000){
				enable = true;
			}
		}else if(mItemNum[index] == 6){
			//必殺回復Lv2
			if(unit.sklSpdUp == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 7){
			//サンダーLv1
			enable = true;
		}
		else if(mItemNum[index] == 8){
			//サンダーLV2
			enable = true;
		}

		else if(mItemNum[index] == 9){
			//蘇生LV1
			if(unit.revive == false && unit.revive2 == false){
				enable = true;
			}

		}
		else if(mItemNum[index] == 10){
			//蘇生LV2
			if(unit.revive2 == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 11){
			//暗闇LV1
			if(eUnit.dark == false && eUnit.dark2 == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 12){
			//暗闇LV2
			if(eUnit.dark2 == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 13){
			//毒LV1
			if(eUnit.poison == false && eUnit.poison2 == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 14){
			//毒LV2
			if(eUnit.poison2 == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 15){
			//チェンジ
			enable = true;
		}
		else if(mItemNum[index] == 16){
			//万能薬
			enable = true;
		}else if(mItemNum[index] == 17){
			//窮鼠
			if(unit.rat == false && unit.rat2 == false){
				enable = true;
			}
		}
		else if(mItemNum[index] == 18){
			//窮鼠
			if(unit.rat2 == false){
				enable = true;
			}
		}

		return enable;
	}

	/**
	 * Reads mItemNum[useItemFlag], so it may run only while a slot is reserved. Weak revive (9)
	 * rolls nextInt(3) and succeeds on 1 or 2, two chances in three. The same reviveFlag goes to
	 * setDoItem and, when cpuBattle is false, is sent with the item number.
	 */
	public void setUseItem(){
		int useItemNum = mItemNum[useItemFlag];
		int reviveFlag = 0;

		//ここで蘇生率の計算をする
		if(useItemNum == 9){
			//蘇生LV1
			Random rand = new Random();

			int ran = rand.nextInt(3);//0~2のかず 0:未復活 1,2:復活

			if(ran != 0){//復活
				reviveFlag = 1;
			}
			Log.v("テスト","蘇生(弱)" + reviveFlag);

		}

		setDoItem(0,useItemNum,reviveFlag);

		//通信の際は相手に送る処理を入れる
		if(mView.cpuBattle == false){
			mView.libUDP.sendUseItem(useItemNum,reviveFlag);
		}
	}


	/**
	 * Only starts the slide, which upDate then completes; ignored unless fully closed.
	 */
	private void openBox(){
		if(state != STATE_CLOSE){
			return;
		}

		mView.activity.playSE(1);
		state = STATE_RIGHT;	//開く処理を始める
	}

	/**
	 * Every flag is cleared before the slide starts, so slots dim and stop taking taps at once.
	 */
	public void closeBox(){
		if(state != STATE_OPEN){
			return;
		}

		mView.activity.playSE(1);
		state = STATE_LEFT;		//閉じる処理を始める
		for(int i = 0; i < MAX_ITEM_SLOT; i++){
			mButtonFlag[i] = false;
		}
	}

	/**
	 * Skips the slide and the sound, setting the closed position and state in one step.
	 */
	void closeBoxAbs(){
		mBoxScrollX = BOX_CLOSE_X;
		state = STATE_CLOSE;		//すぐに閉じる
		for(int i = 0; i < MAX_ITEM_SLOT; i++){
			mButtonFlag[i] = false;
		}
	}
	/**
	 * アイテムの使用をします
	 * @param teamKind 使用したチーム(0:自分)
	 * @param item アイテム番号
	 * @param reviveFlag 蘇生(弱)の復活状態
	 */

	public void setDoItem(int teamKind,int item, int reviveFlag){

		// Stays 0 and only seeds bonus; the heal and thunder branches overwrite bonus.
		int damage = 0;

		//自分が使った場合、強アイテムか弱アイテムかでポイントを加算
		if(teamKind == 0){
			// Points are added only for the player's own use: the strong numbers listed below earn
			// itemPointS, and every other number earns itemPointW.
			if(item == 2 || item ==  4 ||
				item == 6 || item == 8 ||
				item == 10 || item == 12 ||
				item == 14 || item == 15 || item == 16 || item == 18){
				//強
				//2 item0_1s.png 0  HP回復(強)
				//4 item12_1s.png 3 行動回復(強)
				//6 item12_2s.png 5 必殺回復(強)
				//8 item0_6s.png 7
				//10 item0_2s.png 9 蘇生(強)
				//12 item0_5s.png 11 暗闇(強)
				//14 item0_3s.png 13 毒(強)
				//15 item0_4s.png 14
				//16 item0_7s.png 15
				//18 item0_8s.png 17 窮鼠(強)

				itemPoint += mView.activity.itemPointS;

			}else{
				//弱
				//1 item0_1w.png 0	HP回復
				//3 item12_1w.png 2 行動回復
				//5 item12_2w.png 4 必殺回復
				//7 item0_6w.png 6
				//9 item0_2w.png 8 蘇生
				//11 item0_5w.png 10 暗闇
				//13 item0_3w.png 12 毒
				//17 item0_8w.png 16 窮鼠
				itemPoint += mView.activity.itemPointW;
			}
		}

		//誰に対するアイテムなのか?
		int useCharaKind = getItemTarget(teamKind, item);

		int bonus = damage;

		// item must be 1–18, since itemTalk indexes mItemImg with item-1.
		itemTalk(teamKind,item);

		DataUnit target;
		// useCharaKind is a unit index, not a team; getItemTarget mirrors it for teamKind 1, so
		// the opponent's heal lands on unitData[1].
		if(useCharaKind == 0){
			//自分
			target = mView.unitData[0];
		}else{
			//相手
			target = mView.unitData[1];
		}

		if(item == 1){
			// dmgFlag carries the HP change, positive to heal and negative to hurt. With maxHp
			// 1000, item 1 gives +300, item 7 gives -100 and item 8 gives -700; the casts truncate
			// toward zero.
			bonus = (int)(target.maxHp * 0.3f);

			target.effKind = 16;
			target.dmgFlag = bonus;
		}else if(item == 2){
			target.effKind = 17;
			target.hpHeal = true;
		}else if(item == 3){

			//自分は行動ゲージがむにゅっと上がる
			if(useCharaKind == 0){
			
				// The gauge is raised only when the target is unitData[0]; for the other unit only
				// effKind is set.
				mView.battle.upDateAct(target, 300);
			}

			target.effKind = 18;
		}else if(item == 4){
			target.actSpdUp = true;
			target.effKind = 19;
		}else if(item == 5){


			//自分側の処理の場合むにゅっと上がる
			if(useCharaKind == 0){
				mView.battle.upDateSkl(target, 300);
			}

			target.effKind = 20;
		}else if(item == 6){
			target.sklSpdUp = true;
			target.effKind = 21;
		}else if(item == 7){
			bonus = -(int)(target.maxHp * 0.1f);
			target.effKind = 22;
			target.dmgFlag = bonus;
		}else if(item == 8){
			bonus = -(int)(target.maxHp * 0.7f);
			target.effKind = 23;
			target.dmgFlag = bonus;
		}else if(item == 9){
			target.revive = true;
			//ここで弱強にわかれる
			// 0、未復活　1、復活状態
			target.reviveFlag = reviveFlag;
			target.effKind = 24;
		}else if(item == 10){
			// The strong item clears the matching weak flag and sets its own; branches 12, 14 and
			// 18 do the same.
			target.revive = false;
			target.revive2 = true;
			target.effKind = 25;
		}else if(item == 11){
			//暗闇
			target.dark = true;
			// Weak darkness sets a count of 300 and both poison levels set a count of 5; strong
			// darkness sets no count here.
			target.darkCount = 300;
			target.effKind = 26;
		}else if(item == 12){
			//暗闇
			target.dark = false;
			target.dark2 = true;
			target.effKind = 27;
		}else if(item == 13){
			//毒
			target.poison = true;
			target.poisonCount = 5;

			target.effKind = 28;
		}else if(item == 14){
			//毒アゲ
			target.poison = false;
			target.poison2 = true;
			target.poisonCount = 5;

			target.effKind = 29;
		}else if(item == 15){
			//とっかえ
			//互いのチャージ量が変わる
			DataUnit chargeTarget = mView.unitData[teamKind];//自分がきた場合　注意

			{
				//ステータス変更!!
				float sklVal = chargeTarget.sklVal;
				chargeTarget.sklVal = target.sklVal;
				target.sklVal = sklVal;
				mView.battle.upDateSkl(chargeTarget, 0);
				mView.battle.upDateSkl(target, 0);
			}

			target.effKind = 30;
		}else if(item == 16){
			//万能薬
			target.dmgFlag = target.maxHp;
			// The panacea heals by a full maxHp, clears both darkness and both poison flags, and
			// for unitData[0] fills both gauges to 1000.
			target.effKind = 31;
			//状態異常を戻す
			target.dark = false;
			target.dark2 = false;
			target.poison = false;
			target.poison2 = false;

			//行動ゲージと必殺ゲージ最大
			if(useCharaKind == 0){
				mView.battle.upDateAct(target, 1000);
				mView.battle.upDateSkl(target, 1000);
			}
		}else if(item == 17){
			//窮鼠
			target.rat = true;

			target.effKind = 32;
		}else if(item == 18){
			//窮鼠
			target.rat = false;
			target.rat2 = true;

			target.effKind = 33;
		}


		// Only the player's own use empties the slot and frees useItemFlag; teamKind 1 leaves this
		// box unchanged.
		if(teamKind == 0){
			mItemNum[useItemFlag] = 0;
			useItemFlag = -1;
		}
	}
	/**
	 * アイテムを使用したときの画像表示
	 * @param teamKind 使用したチーム
	 * @param item アイテム番号
	 */
	public void itemTalk(int teamKind, int item){


		Bitmap img;
		img = mItemImg[item-1];
		mView.msgBox.setTalk(teamKind, img);

	}

	/**
	* myItemに入れられた文字列からアイテムのスロットに配置します
	*/
	public void init(){
		//アイテム認識
		String[] tmp = myItem.split("-");
		// Empty pieces from leading, trailing or doubled hyphens are skipped, and the rest pack
		// into slots from 0. For example, "-item0_1w--item0_3s" gives items 1 and 14 in slots 0
		// and 1. An unknown code still fills a slot, with 0 and an empty name.
		int rightItemNum = 0;

		for( int i = 0; i < tmp.length  ; i++ ){
			if(tmp[i].equals("")){
				continue;
			}

			//アイテムを設定
			int result = getItemNum(tmp[i]);
			mItemNum[rightItemNum] = result;

			//アイテムの名前
			mItemNameLable[rightItemNum] = new LibFrameText(15);
			// Names are centred at x = 145·slot + 108 (253 for slot 1) and y = BOX_TOP + 90.
			mItemNameLable[rightItemNum].setCenterText(getItemName(result), (rightItemNum * (ITEM_WIDTH+0)) + 32 + 76.0f, BOX_TOP + 90);
			rightItemNum++;
		}

	}
	/**
	 * アイテムのコード表示された文字列に対してアイテム番号で返します
	 * @param code アイテムコード
	 * @return アイテム番号(該当なしは0)
	 */
	private int getItemNum(String code){

		// Inverse of getItemCode; unknown codes return 0, which the class treats as an empty slot.
		return	code.equals("item0_1w")?	1:
				code.equals("item0_1s")?	2:
				code.equals("item12_1w")?	3:
				code.equals("item12_1s")?	4:
				code.equals("item12_2w")?	5:
				code.equals("item12_2s")?	6:

				code.equals("item0_6w")?	7:
				code.equals("item0_6s")?	8:

				code.equals("item0_2w")?	9:
				code.equals("item0_2s")?	10:
				
				code.equals("item0_5w")?	11:
				code.equals("item0_5s")?	12:
				
				code.equals("item0_3w")?	13:
				code.equals("item0_3s")?	14:
				code.equals("item0_4s")?	15:
				code.equals("item0_7s")?	16:
				
				code.equals("item0_8w")?	17:
				code.equals("item0_8s")?	18:
		0;
	}


	/**
	 * アイテムの番号から表示文字列を取得します
	 * 英語と日本語の変換を行います
	 * @param action アイテム番号
	 * @return 表示文字列
	 */
	public String getItemName(int action){
		
		// Any number outside 1–18 returns an empty string in either language.
		if("ja".equals(mView.activity.lang)){

			if(action == 1){
				return "HP回復(弱)";
			}else if(action == 2){
				return"HP回復(強)";
			}else if(action == 3){
				return "行動回復(弱)";
			}else if(action == 4){
				return "行動回復(強)";
			}else if(action == 5){
				return "必殺回復(弱)";
			}else if(action == 6){
				return"必殺回復(強)";
			}else if(action == 7){
				return "サンダー(弱)";
			}else if(action == 8){
				return "サンダー(強)";
			}else if(action == 9){
				return "蘇生(弱)";
			}else if(action == 10){
				return"蘇生(強)";
			}else if(action == 11){
				return "暗闇(弱)";
			}else if(action == 12){
				return "暗闇(強)";
			}else if(action == 13){
				return "毒(弱)";
			}else if(action == 14){
				return "毒(強)";
			}else if(action == 15){
				return "チェンジ";
			}
			else if(action == 16){
				return "万能薬";
			}
			else if(action == 17){
				return "窮鼠(弱)";
			}else if(action == 18){
				return "窮鼠(強)";
			}


		}else{

			if(action == 1){
				return "Heal(w)";
			}else if(action == 2){
				return"Heal(s)";
			}else if(action == 3){
				return "Turn(w)";
			}else if(action == 4){
				return "Turn(s)";
			}else if(action == 5){
				return "SP(w)";
			}else if(action == 6){
				return"SP(s)";
			}else if(action == 7){
				return "Thunder(w)";
			}else if(action == 8){
				return "Thunder(s)";
			}
			else if(action == 9){
				return "Revive(w)";
			}
			else if(action == 10){
				return "Revive(s)";
			}
			else if(action == 11){
				return "Darkness(w)";
			}
			else if(action == 12){
				return "Darkness(s)";
			}
			else if(action == 13){
				return "Poison(w)";
			}
			else if(action == 14){
				return "Poison(s)";
			}else if(action == 15){
				return "Change(s)";
			}else if(action == 16){
				return "HealStatus(s)";
			}
			else if(action == 17){
				return "Rat(w)";
			}else if(action == 18){
				return "Rat(s)";
			}

		}
		return "";
	}


	/**
	 * アイテムデータを暗号化した文字列を作ります
	 * @param userId ユーザーID
	 * @param normal アイテムコード
	 * @return 暗号化した文字列
	 */
	private String GetEncryptionText(int userId, String normal) {
		//userIdをaとbに分ける
		long a = userId / 31;
		// userId splits as a = userId / 31 and b = userId % 31. Each underscore-separated part
		// becomes its concatenated GetAlphabetNum values times 7, split by 41 into c and d. The
		// output is (a+b+all c and d) mod 37, then a, b and each c,d, each followed by a comma.
		// For example, user 100 with item0_1w gives "11,3,7,329538203,36,654,17,".
		long b = userId % 31;

		long[] c = new long[2];
		long[] d = new long[2];

		/* アイテム第1項目と第2項目を分ける */
		String[] omote = new String[2];
		/* 0初期化 */
		for( int i = 0; i < 2; i++ ) {
			omote[i] = "";
			c[i] = 0;
			d[i] = 0;
		}
		int iMod = 0;
		for( int i = 0; i < normal.length(); i++ ) {

			String letter = String.valueOf(normal.charAt(i));
			if( "_".equals( letter ) ) {
				//区切りまでの項目を数値化
				if( iMod < 2 ){
					// A part is converted when its closing underscore is reached. The last part
					// has none, so the step after the loop handles it.
					long num = Long.parseLong(omote[iMod]) * 7;
					c[iMod] = num / 41;
					d[iMod] = num % 41;
					iMod++;
				}
			} else {
				//文字を数値に変換して連結
				omote[iMod] += String.valueOf(GetAlphabetNum(letter));
			}
		}

		//最後の項目を数値化
		if( iMod == 1 ){
			// Runs only when exactly one underscore was seen, filling c[1] and d[1]. With no
			// underscore, c[0] and d[0] stay 0.
			long num = Long.parseLong(omote[iMod]) * 7;
			c[iMod] = num / 41;
			d[iMod] = num % 41;
		}

		long b1 = a+ b;
		for( int i = 0; i <= iMod; i++){
			b1 = b1+ c[ i] + d[ i]  ;
		}

		String str ="";

		str += (String.valueOf(b1%37)) + ",";
		str += ( String.valueOf(a)) + ",";
		str += ( String.valueOf(b)) + ",";

		for( int i = 0; i <= iMod; i++ ){
			str += ( String.valueOf(c[ i])) + ",";
			str += ( String.valueOf(d[ i])) + ",";
		}

		return ( str);
	}


	/**
	 * Maps a–z to 11–36 and 0–9 to 37–46, so each known character adds exactly two digits. Any
	 * other character, uppercase included, gives 0.
	 */
	private int GetAlphabetNum(String letter) {

		return	letter.equals("a")?	11:
				letter.equals("b")?	12:
				letter.equals("c")?	13:
				letter.equals("d")?	14:
				letter.equals("e")?	15:
				letter.equals("f")?	16:

				letter.equals("g")?	17:
				letter.equals("h")?	18:
				letter.equals("i")?	19:
				letter.equals("j")?	20:
				
				letter.equals("k")?	21:
				letter.equals("l")?	22:
				letter.equals("m")?	23:
				letter.equals("n")?	24:

				letter.equals("o")?	25:
				letter.equals("p")?	26:
				letter.equals("q")?	27:
				letter.equals("r")?	28:
				letter.equals("s")?	29:
				
				letter.equals("t")?	30:
				letter.equals("u")?	31:
				letter.equals("v")?	32:
				letter.equals("w")?	33:
				
				letter.equals("x")?	34:
				letter.equals("y")?	35:
				letter.equals("z")?	36:
				
				letter.equals("0")?	37:
				letter.equals("1")?	38:
				
				letter.equals("2")?	39:
				letter.equals("3")?	40:
				letter.equals("4")?	41:
				letter.equals("5")?	42:
				
				letter.equals("6")?	43:
				letter.equals("7")?	44:
				letter.equals("8")?	45:
				letter.equals("9")?	46:
		0;
	}

	/**
	* 読み込んだビットマップを解放します
	*/
	public void release(){
		// Recycles every bitmap and nulls the references, so draw must not run afterwards.
		if( mBoxImg != null ){
			mBoxImg.recycle();
			mBoxImg = null;
		}
		if( mItemImg != null ){
			for( int i = 0; i < mItemImg.length; i++ ){
				if( mItemImg[i] != null ){
					mItemImg[i].recycle();
				}
			}
			mItemImg = null;
		}

		if( mBlackImg != null ){
			mBlackImg.recycle();
			mBlackImg = null;
		}

		if(mItemBtnImg != null ){
			mItemBtnImg.recycle();
			mItemBtnImg = null;

		}
	}

	/**
	 * Inverse of getItemNum, producing the string GetEncryptionText encodes; numbers outside 1–18
	 * give an empty string.
	 */
	private String getItemCode(int item){

		return	item ==  1? "item0_1w":
				item ==  2? "item0_1s":
				item ==  3? "item12_1w":
				item ==  4? "item12_1s":
				item ==  5? "item12_2w":
				item ==  6? "item12_2s":
				item ==  7? "item0_6w":
				item ==  8? "item0_6s":
				item ==  9? "item0_2w":
				item == 10? "item0_2s":
				item == 11? "item0_5w":
				item == 12? "item0_5s":
				item == 13? "item0_3w":
				item == 14? "item0_3s":
				item == 15? "item0_4s":
				item == 16? "item0_7s":
				item == 17? "item0_8w":
				item == 18? "item0_8s" :"";
	}

	/**
	 * Friendly items target the user's own side and the rest target the other side, returned as a
	 * unitData index. For example, the player (0) using thunder 7 gets 1, and the opponent (1)
	 * using heal 1 also gets 1.
	 */
	private int getItemTarget(int teamKind, int item){
		boolean friendly = false;

		if( item ==  1 ||
			item ==  2 ||
			item ==  3 ||
			item ==  4 ||
			item ==  5 ||
			item ==  6 ||
			item ==  9 ||
			item == 10 ||
			item == 16 ||
			item == 17 ||
			item == 18){

			friendly = true;
		}

		//使用者から見た対象をユニット番号に変換する
		if(teamKind == 0){
			if(friendly == false){
				return 1;
			}else{
				return 0;
			}
		}else{
			if(friendly == false){
				return 0;
			}else{
				return 1;
			}
		}
	}

}
