/*
 * Slide-out item tray for the battle screen. It builds up to five item buttons from a
 * hyphen-separated deck string, keeps each button's enabled state in step with the battle, and
 * turns a tap into a battle command. Each use goes through a check: useItemServerCheck sets
 * itemUseState to 1, sends a UDP check and, 600 ms later, treats a value of 2 as success and
 * anything else as failure, resetting the state to 0. While itemUseState is nonzero, upDateBtnList
 * disables every button and further uses are dropped. Static helpers convert between item numbers,
 * codes and display names.
 */
package jp.peldavio.tet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Random;

public class TETViewItemBox extends TETView {
	/**
	 * Flips only when the slide animation ends, so during the 150 ms slide it still reports the
	 * old state.
	 */
	public boolean isOpen;
    /**
     * Set while a slide runs, so a second open or close request in that time is dropped instead of
     * starting a competing animation.
     */
    private boolean isBoxAnimation;

	protected ArrayList<TETViewItemButton> itemBtnList;
	/**
	 * Set once a drag passes the threshold and cleared on the next ACTION_DOWN, so taps within
	 * that gesture do not use an item.
	 */
	private boolean isSlide;
	/**
	 * Where the current gesture began, used as the origin for the leftward drag distance.
	 */
	private PointF touchFirst = new PointF();


	public TETViewItemBox(Context context) {
		super(context);

		setClickable(true);
	}


	@Override
	public void initView(int px , int py , int pWidth , int pHeight) {
		super.initView( px,py,pWidth,pHeight );

		isOpen = false;
		// Starts hidden off the left edge by its own width; openCloseBoxUI later animates between
		// this offset and 0.
		setTranslationX(-pWidth);
		setBackgroundResource(getImgId("item_deck_bar"));
		initViewItemBtn(context);
	}


	/**
	 * 0 means idle and 1 means a check is pending; the delayed check in useItemServerCheck reads 2
	 * as success.
	 */
	public int itemUseState;//アイテム使用中

	//アイテムボタンリスト更新
	public void upDateBtnList() {
		// Any of these conditions disables all buttons at once, without checking individual items
		// or targets.
		if(itemUseState != 0 || tetMy.isDeath() || !tetBattle.isCmdCreate() || tetMy.isCmdSelect) {
			//アイテムの使用が全不可能
			for(TETViewItemButton btn : itemBtnList) {
				btn.setCanUse(false);
			}
			return;
		}
		for(TETViewItemButton btn : itemBtnList) {
			int item = btn.itemNum;
			// Number 0 marks an emptied slot; its enabled state is left as it was.
			if( item == 0) {
				continue;
			}
			// Checks against the unit the tap would actually hit; for example, item 7 is tested
			// against the selected enemy and is enabled only if that unit's hp is above 1.
			if(canUseItem(item, getItemTarget(item))){
				//アイテムの使用が可能
				btn.setCanUse(true);
			}else{
				//アイテムの使用が不可能
				btn.setCanUse(false);
			}
		}
	}

	
	//アイテム使用（useFlagがtrueなら自分自身が対象）
	public void useItem(int item,boolean useFlag) {
		useItemServerCheck( tetMy,item, useFlag);
		// Runs right after the check is sent, before the 600 ms result is known; useItemFailure
		// refreshes the buttons again.
		tetViewGamePad.upDateCmdBtn();
	}
	//アイテム使用成功時
	private void useItemSuccess(int item, boolean useFlag) {
		TETDataUnit target;
		if(useFlag) {//自分自身ならば対象は自分
			target = tetMy;
		}else{//アイテム対象の取得
			// Resolved when the check succeeds, 600 ms after the tap, so a target chosen during
			// the wait is the one used.
			target = getItemTarget(item);
		}
		createItemCmd(item,tetMy,target);
		// Removes only the first matching entry, so with two copies of an item, one use leaves one
		// copy.
		for(int n=0;n<tetMy.itemNumList.size();n++){
			if(tetMy.itemNumList.get(n) == item){
				tetMy.itemNumList.remove(n);
				break;
			}
		}
	}
	//アイテム使用失敗時
	protected void useItemFailure() {
		tetViewGamePad.upDateCmdBtn();
	}

	//自動アイテム使用
	public void useItemArmyEnemy(TETDataUnit unit,int item) {
		TETDataUnit target = armyEnemyItemTarget(unit,item);//ターゲットを取得
		createItemCmd(item,unit,target);
	}
	//自動アイテム使用のターゲット取得
	private TETDataUnit armyEnemyItemTarget(TETDataUnit user,int item) {
		Random	_random = new Random();

		//人選の取得
		TETDataUnit[] friend = tetActivity.getFriendData(user);
		TETDataUnit[] enemy = tetActivity.getOpponentData(user);

		switch(item) {
		case 7:		//サンダー（弱）
		case 8:		//サンダー（強）
		case 11:	//暗闇（弱）
		case 12:	//暗闇（強）
		case 13:	//毒（弱）
		case 14:	//毒（強）
		case 15:	//チェンジ
			// Up to ten random picks looking for a living unit; if all ten hit dead units,
			// enemy[0] is returned even if it is dead. An empty array makes nextInt throw.
			for(int i = 0;i < 10;i++) {
				TETDataUnit getUnit = enemy[_random.nextInt(enemy.length)];
				if(getUnit.isAlive()) {
					return getUnit;
				}
			}
			return enemy[0];
		default:
			for(int i = 0;i < 10;i++) {
				TETDataUnit getUnit = friend[_random.nextInt(friend.length)];
				if(getUnit.isAlive()) {
					return getUnit;
				}
			}
			// For friendly items the fallback is the user itself rather than the first friend.
			return user;
		}
	}

	//アイテム使用のコマンド追加
	private void createItemCmd(int item,TETDataUnit user,TETDataUnit target) {
		// Command id is 100 plus the item number, so item 7 becomes command 107; the target is
		// passed as its idx.
		tetBattle.setCmd(100+item, user, target.idx);
	}

	//アイテム使用(サーバーチェック有り)
	protected synchronized void useItemServerCheck(final TETDataUnit my, final int item, final boolean useFlag) {
		// The synchronized test-and-set makes a second call on this box return while a check is
		// pending.
		if(itemUseState != 0){return;}
		itemUseState = 1;

		//サーバーチェック送信
		udp.sendUdpCheckServer( my.portNum );

		//成否の判定
		handler.postDelayed(new Runnable(){
			public void run() {
				if(itemUseState == 2){
					//成功
					closeBox();
					//アイテム消費
					sendItemSubtract(my.userId, item);
					// The button is removed before the command is queued; its itemNum drops to 0,
					// so later refreshes skip it.
					removeItemBtn(item);
					useItemSuccess(item, useFlag);
				}else{
					//失敗
					itemUseState = 0;
					useItemFailure();
				}
			}
		}, 600L);
		return;
	}

	//アイテム消費送信
	protected void sendItemSubtract(int userId,int item){
		// The item number is turned back into its code, and that code is encoded together with the
		// user id.
		String code = GetEncryptionText(userId, getItemCode(item) );
        //送信
		udp.sendItemSubtract("" + code);
	}


	private void initViewItemBtn(Context context) {
		// Slots are laid out left to right at x = 53 + 261·n, so the fifth slot starts at 1097.
		final int btnNum = 5;
		ArrayList<TETViewItemButton> list = new ArrayList<TETViewItemButton>(btnNum);

		for( int n=0; n<btnNum; n++ ){
			final TETViewItemButton btn = new TETViewItemButton(context);
			btn.initView(context);
			//サイズと座標はこの時点で指定
			addView(btn, 53 + TETViewItemButton.VIEW_WIDTH * n, 6, TETViewItemButton.VIEW_WIDTH, TETViewItemButton.VIEW_HEIGHT);
			btn.tapView.setOnClickListener(
				new View.OnClickListener() {
	        	public void onClick( View v ) {
		        	onClickItemBtn(btn);
	        	}
			});
			list.add(btn);
		}
		itemBtnList = list;
	}
	
	//アイテムボタンクリック（使用）
	private void onClickItemBtn(TETViewItemButton btn) {
		if( isSlide ){ return;}		//スクロール中のクリックの無視
		// Disabled buttons ignore taps; a tap always targets the current selection (useFlag
		// false).
		if(btn.isCanUse())	{ useItem( btn.itemNum,false ); return; }// 使用可能の使用
	}

	//アイテムの削除
	protected void removeItemBtn(int item) {
		// Only the first button with that number is removed from the view. It stays in itemBtnList
		// with itemNum 0.
		for(TETViewItemButton btn : itemBtnList) {
			if(btn.itemNum == item) {
				btn.itemNum = 0;
				removeView(btn);
				break;
			}
		}
	}

	//デッキ情報をセット（ハイフン区切りのアイテムコード）
	public void setDeckInfo(String deckInfo) {
		if(deckInfo == null)return;
		// Empty pieces from a leading hyphen or from "--" are skipped. For example, "a--b" fills
		// slots 0 and 1. Filling stops once every slot has a code.
		String[] sa = deckInfo.split("-");
		int count = 0;
		for(String str : sa){
			if(!str.equals("")) {
				itemBtnList.get(count).setupItemCode(str);// アイテム表示反映
				count++;
				if(count >= itemBtnList.size())break;
			}
		}
		// Drops slots whose itemNum is still 0, either unfilled or holding an unknown code; n--
		// re-reads the index that the next element has shifted into.
		for(int n=0;n<itemBtnList.size();n++) {
			if(itemBtnList.get(n).itemNum == 0) {
				itemBtnList.remove(n);
				n--;
			}
		}
	}


	//ボタングループのオンオフ
	public void closeBox() {
		// Reads isOpen before the toggle is posted, so a close requested during an opening slide
		// is dropped by the animation guard.
		if(isOpen)openCloseBox();
	}
	public void openCloseBox() {
		// Posted so the animation starts on the handler's thread even when called from a touch or
		// delayed callback.
		handler.post(new Runnable() {
			public void run() {
				openCloseBoxUI();
			}
		});
	}
	private void openCloseBoxUI() {
		if(isBoxAnimation == true)return;
		isBoxAnimation = true;
		sound.playSE( 3 );

		ObjectAnimator animation;
		if(!isOpen){
			// Opening decelerates from -width to 0 and closing accelerates back. Both use the
			// width at the time of the call.
			animation = ObjectAnimator.ofFloat( this, "translationX" , -getWidth() , 0 );
			animation.setInterpolator( new DecelerateInterpolator() );
		}else{
			animation = ObjectAnimator.ofFloat( this, "translationX" , 0 , -getWidth() );
			animation.setInterpolator( new AccelerateInterpolator() );
		}
		animation.setDuration( 150 );
		animation.addListener( new AnimatorListenerAdapter() {
		    public void onAnimationEnd( Animator anim ) {
		        isOpen = !isOpen;
		        isBoxAnimation = false;
		    }
		});
		animation.start();
	}


	/**
	 * Leftward distance in pixels a drag must exceed before it closes the tray.
	 */
	private static final int SCROLL_CANCEL_OFFSET = 50;
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch( event.getAction() ){
		case MotionEvent.ACTION_DOWN:
			touchFirst.set( x, y );
			isSlide = false;// スライド終了
			break;
		case MotionEvent.ACTION_UP:
			performClick();
			break;
		case MotionEvent.ACTION_CANCEL:
			isSlide = false;// スライド終了
			performClick();
			break;
		case MotionEvent.ACTION_MOVE:
			//左へのスライドでボックスを閉じる
			if(!isSlide && x - touchFirst.x < -SCROLL_CANCEL_OFFSET){
				isSlide = true;// スライド中
				closeBox();
			}
			break;
		}
		// Every event is still passed on, so child buttons receive the gesture even after a slide.
		return super.dispatchTouchEvent( event );
	}


	//アイテム対象取得（自分自身以外）
	private TETDataUnit getItemTarget(int item) {
		// The enemy-targeted set here matches isEnemyTargetItem and armyEnemyItemTarget, so all
		// three must be changed together.
		switch(item) {
		case 7:			//サンダー（弱）
		case 8:			//サンダー（強）
		case 11:		//暗闇（弱）
		case 12:		//暗闇（強）
		case 13:		//毒（弱）
		case 14:		//毒（強）
		case 15:		//チェンジ
			//相手側にのみ使用
			return tetViewGamePad.targetEnemy;
		default:
			// Helpful items go to the selected ally when support targeting is on, and to the
			// player's own unit otherwise.
			if(tetViewGamePad.targetSupportFlag){//味方が選択中ならばあてる
				return tetViewGamePad.targetPlayer;
			}else{
				return tetMy;
			}
		}
	}

	//アイテム使用可否
	private boolean canUseItem(int item, TETDataUnit target) {
		// Each weak variant requires the target not to already be in the matching state, most
		// strong variants are always allowed, and unknown numbers are never usable.
		switch(item) {
		case 1:		//HP回復（弱）
			return target.hp < target.maxHp;
		case 2:		//HP回復（強）
			return true;
		case 3:		//行動回復（弱）
			return target.actVal < 1000.0F;
		case 4:		//行動回復（強）
			return target.stActUp == 0;
		case 5:		//必殺回復（弱）
			return target.sklVal < 1000.0F;
		case 6:		//必殺回復（強）
			return true;
		case 7:		//サンダー（弱）
			return target.hp > 1;
		case 8:		//サンダー（強）
			return true;
		case 9:		//蘇生（弱）
			return target.stRevive == 0;
		case 10:	//蘇生（強）
			return true;
		case 11:	//暗闇（弱）
			return target.stDark == 0;
		case 12:	//暗闇（強）
			return target.stDark != 2;
		case 13:	//毒（弱）
			return target.stPoison == 0;
		case 14:	//毒（強）
			return target.stPoison != 2;
		case 15:	//チェンジ
			return target.stChange == 0;
		case 16:	//万能薬
			return true;
		case 17:	//窮鼠（弱）
			return target.stRat == 0;
		case 18:	//窮鼠（強）
			return target.stRat != 2;
		default:	//存在しない
			return false;
		}
	}

	//アイテムコードからアイテムNOへの変換
	public static int getItemNum(String item) {
		if(item != null) {
			if(item.equals("item0_1w")) return 1;// HP回復（弱）
			if(item.equals("item0_1s")) return 2;// HP回復（強）
			if(item.equals("item12_1w")) return 3;// 行動回復（弱）
			if(item.equals("item12_1s")) return 4;// 行動回復（強）
			if(item.equals("item12_2w")) return 5;// 必殺回復（弱）
			if(item.equals("item12_2s")) return 6;// 必殺回復（強）
			if(item.equals("item0_6w")) return 7;// サンダー（弱）
			if(item.equals("item0_6s")) return 8;// サンダー（強）
			if(item.equals("item0_2w")) return 9;// 蘇生（弱）
			if(item.equals("item0_2s")) return 10;// 蘇生（強）
			if(item.equals("item0_5w")) return 11;// 暗闇（弱）
			if(item.equals("item0_5s")) return 12;// 暗闇（強）
			if(item.equals("item0_3w")) return 13;// 毒（弱）
			if(item.equals("item0_3s")) return 14;// 毒（強）
			if(item.equals("item0_4s")) return 15;// チェンジ
			if(item.equals("item0_7s")) return 16;// 万能薬
			if(item.equals("item0_8w")) return 17;// 窮鼠（弱）
			if(item.equals("item0_8s")) return 18;// 窮鼠（強）
		}
		return 0;
	}
	
	//アイテム暗号化
	protected String GetEncryptionText(int userId,String itemCode){
		long uid = userId;
		long quot = uid / 31;
		long rest = uid % 31;
		long[]	code = new long[2];
		long[]	code2 = new long[2];
		String[] txt = new String[2];
		for(int i=0;i<txt.length;i++){
			txt[i] = "";
		}

		int idx = 0;

		//アルファベット抜き出し
		for(int i=0;i<itemCode.length();i++){
				String strAlpha=String.valueOf(itemCode.charAt(i));//一文字取り出し
				if("_".equals(strAlpha)){
					//*7,/41の演算
					if(idx < 2){
						long w1 = Long.parseLong(txt[idx]) * 7;
						code[idx] = w1 / 41;
						code2[idx] = w1 % 41;
						idx++;
					}
				}else{
					txt[idx] += String.valueOf(this.GetAlphabetNum(strAlpha));//文字追加
				}
		}
		// Computes the trailing segment; for a tail "1w", the digits become "3833", and 3833·7 =
		// 26831 gives 654 and 17.
		if(idx == 1){
			//最後の*7,/41の演算
			long w1 = Long.parseLong(txt[idx]) * 7;
			code[idx] = w1 / 41;
			code2[idx] = w1 % 41;
		}

		long total = quot + rest;
		for(int i=0;i<=idx;i++){
			total += code[i] + code2[i];
		}
		String strResult = (total % 37) + "," + quot + "," + rest + ",";
		for(int i=0;i<=idx;i++){
			strResult += code[i] + ","+ code2[i] + ",";
		}
		return strResult;
	}

	/**
	 * Maps lowercase a–z to 11–36 and digits 0–9 to 37–46, so each of these characters adds
	 * exactly two digits; any other character adds a single "0".
	 */
	private int GetAlphabetNum(String strAlpha){
		int nResult = 0;
		if(strAlpha.equals("a")){
			nResult = 11;
		}else if(strAlpha.equals("b")){
			nResult = 12;
		}else if(strAlpha.equals("c")){
			nResult = 13;
		}else if(strAlpha.equals("d")){
			nResult = 14;
		}else if(strAlpha.equals("e")){
			nResult = 15;
		}else if(strAlpha.equals("f")){
			nResult = 16;
		}else if(strAlpha.equals("g")){
			nResult = 17;
		}else if(strAlpha.equals("h")){
			nResult = 18;
		}else if(strAlpha.equals("i")){
			nResult = 19;
		}else if(strAlpha.equals("j")){
			nResult = 20;
		}else if(strAlpha.equals("k")){
			nResult = 21;
		}else if(strAlpha.equals("l")){
			nResult = 22;
		}else if(strAlpha.equals("m")){
			nResult = 23;
		}else if(strAlpha.equals("n")){
			nResult = 24;
		}else if(strAlpha.equals("o")){
			nResult = 25;
		}else if(strAlpha.equals("p")){
			nResult = 26;
		}else if(strAlpha.equals("q")){
			nResult = 27;
		}else if(strAlpha.equals("r")){
			nResult = 28;
		}else if(strAlpha.equals("s")){
			nResult = 29;
		}else if(strAlpha.equals("t")){
			nResult = 30;
		}else if(strAlpha.equals("u")){
			nResult = 31;
		}else if(strAlpha.equals("v")){
			nResult = 32;
		}else if(strAlpha.equals("w")){
			nResult = 33;
		}else if(strAlpha.equals("x")){
			nResult = 34;
		}else if(strAlpha.equals("y")){
			nResult = 35;
		}else if(strAlpha.equals("z")){
			nResult = 36;
		}else if(strAlpha.equals("0")){
			nResult = 37;
		}else if(strAlpha.equals("1")){
			nResult = 38;
		}else if(strAlpha.equals("2")){
			nResult = 39;
		}else if(strAlpha.equals("3")){
			nResult = 40;
		}else if(strAlpha.equals("4")){
			nResult = 41;
		}else if(strAlpha.equals("5")){
			nResult = 42;
		}else if(strAlpha.equals("6")){
			nResult = 43;
		}else if(strAlpha.equals("7")){
			nResult = 44;
		}else if(strAlpha.equals("8")){
			nResult = 45;
		}else if(strAlpha.equals("9")){
			nResult = 46;
		}
		return nResult;
	}
	
	//画像読み込み
	public void loadBitmap() {}
	
	//解放
	@Override
	public void doRelease() {
		super.doRelease();
	}

	//アイテムNOからアイテムコードへの変換
	public static String getItemCode(int num) {
		if     (num == 1)	{ return "item0_1w";}	// HP回復（弱）
		else if(num == 2)	{ return "item0_1s";}	// HP回復（強）
		else if(num == 3)	{ return "item12_1w";}	// 行動回復（弱）
		else if(num == 4)	{ return "item12_1s";}	// 行動回復（強）
		else if(num == 5)	{ return "item12_2w";}	// 必殺回復（弱）
		else if(num == 6)	{ return "item12_2s";}	// 必殺回復（強）
		else if(num == 7)	{ return "item0_6w";}	// サンダー（弱）
		else if(num == 8)	{ return "item0_6s";}	// サンダー（強）
		else if(num == 9)	{ return "item0_2w";}	// 蘇生（弱）
		else if(num == 10)	{ return "item0_2s";}	// 蘇生（強）
		else if(num == 11)	{ return "item0_5w";}	// 暗闇（弱）
		else if(num == 12)	{ return "item0_5s";}	// 暗闇（強）
		else if(num == 13)	{ return "item0_3w";}	// 毒（弱）
		else if(num == 14)	{ return "item0_3s";}	// 毒（強）
		else if(num == 15)	{ return "item0_4s";}	// チェンジ
		else if(num == 16)	{ return "item0_7s";}	// 万能薬
		else if(num == 17)	{ return "item0_8w";}	// 窮鼠（弱）
		else if(num == 18)	{ return "item0_8s";}	// 窮鼠（強）
		else return "";
	}
	//アイテム名
	public static String getItemName(int itemNum){
		switch(itemNum) {
		case 1:		return "HP回復(弱)";
		case 2:		return "HP回復(強)";
		case 3:		return "行動回復(弱)";
		case 4:		return "行動回復(強)";
		case 5:		return "必殺回復(弱)";
		case 6:		return "必殺回復(強)";
		case 7:		return "サンダー(弱)";
		case 8:		return "サンダー(強)";
		case 9:		return "蘇生(弱)";
		case 10:	return "蘇生(強)";
		case 11:	return "暗闇(弱)";
		case 12:	return "暗闇(強)";
		case 13:	return "毒(弱)";
		case 14:	return "毒(強)";
		case 15:	return "チェンジ";
		case 16:	return "万能薬";
		case 17:	return "窮鼠(弱)";
		case 18:	return "窮鼠(強)";
		default:	return "";
		}
	}
	//敵狙いのアイテムか？
	public static boolean isEnemyTargetItem(int itemNum) {
		switch(itemNum) {
		case 7:
		case 8:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			return true;
		default:
			return false;
		}
	}
	//強アイテムか？
	public static boolean isStrongItem(int itemNum) {
		// Besides the even-numbered strong variants, 15 and 16 also count as strong, since they
		// have no weak form.
		switch(itemNum){
		case 2:
		case 4:
		case 6:
		case 8:
		case 10:
		case 12:
		case 14:
		case 15:
		case 16:
		case 18:
			return true;
		default:
			return false;
		}
	}

}
