/*
 * Checks whether a battle item can be used, applies its effects through a callback interface, and
 * for the local player first reports the use to a server over UDP. For a human player,
 * sendDataItem runs canUseItem and then sendDataUseItem, which encodes the user id and item code
 * and sends them on a background AsyncTask. A reply starting with ":ok," reaches recvDataItem,
 * which calls the private useItem; that writes the command and applies effects through
 * setUseItemCommand and the public useItem. Computer slots choose items in canUseItemHeal or
 * canUseItemEtc and go through useItemCpu. Per-slot targets in targetPlayer and targetEnemy, and
 * the ally and enemy ranges set by setLoopIndex, are shared state that must be set before any
 * check or effect reads them.
 */
package jp.peldavio.online;

import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.ServerSetting;

/**
 * Holds per-slot item targets and a battle type that decides how the player slots split into
 * allies and enemies. All game state and UI is reached through ItemInterface.
 */
public class BattleItem {
	/**
	 * Callbacks the battle screen implements. The int user arguments are slot indexes, and
	 * getUserId turns a slot into the user id written into command text.
	 */
	public interface ItemInterface {
		String getString(String key);
		int getId(String key, String type);
		void setVisibility(String key, int visibility);
		void setImageResource(String key, String image);
		void setStatusView(int user, boolean effect);
		void setPlayerCommand(int user, String command);
		void startSe(String name, float volume);
		void setPlayerHeal(int user, int heal);
		void playerHealItem(int user, float rate);
		void useItemElixir(int user);
		void useItemBreak(int user, int target, int type);
		void showPlayerDamage(int user, int dmg);
		void showEffectBg(int cnt);
		void showEffectFront(String key);

		int getUserId(int user);
		String getItemCode(int user, int index);
		boolean checkItemCode(int user, String code);
		void resetItemCode(int user, String code);
		int getPlayerHp(int user);
		int getPlayerHpMax(int user);
		boolean getPlayerDead(int user);
		boolean getPlayerConnect(int user);
		/**
		 * State indexes read and written in this class are 1 reraise, 2 poison, 4 the 0_8 items'
		 * effect, 5 sleep, 6 accel and 7 slow, where 0 means clear. For poison, sleep and the 0_8
		 * effect, the single-target item writes 1 and the all-target item writes 2.
		 */
		int getPlayerState(int user, int index);
		void setPlayerState(int user, int index, int state);
		void setPlayerSp(int user);
		void setPlayerAp(int user);

		void setPlayerReraise(int user, int flg);
		void setPlayerDamage(int user, int dmg, int index);
		boolean getHost();
		void showItemMessage(int user, int item);
		void setUseItem(int index, int item);
		boolean getFinish();
		void resetItemlock(int delay);
		void notUseItem();
	}
	private ItemInterface itemInterface;
	/**
	 * setLoopIndex handles 2 and 4 separately and treats every other value, including this default
	 * of 3, as two sides of four slots each.
	 */
	private int type = 3;
	/**
	 * Indexed by the acting slot, these hold the ally and the enemy slot that slot targets. Eight
	 * entries cover the widest range setLoopIndex produces, 0 to 7.
	 */
	private int[] targetPlayer = new int[8];
	private int[] targetEnemy = new int[8];
	/**
	 * Inventory slot of the item awaiting the server reply. sendDataItem sets it and recvDataItem
	 * reads it, so a second send before the first reply arrives replaces it.
	 */
	private int itemIndex;

	/**
	 * Half-open slot ranges [start, end) for allies and enemies. setLoopIndex rewrites them before
	 * each check or use.
	 */
	private int playerStart;
	private int playerEnd;
	private int enemyStart;
	private int enemyEnd;

	public BattleItem(ItemInterface i) {
		itemInterface = i;
	}
	public void setType(int id) {
		type = id;
	}
	/**
	 * After this, any method that reads the arrays or the interface throws. A UDP reply still in
	 * flight is dropped, because onPostExecute checks itemInterface for null.
	 */
	public void remove() {
		targetPlayer = null;
		targetEnemy = null;
		itemInterface = null;
	}
	/**
	 * Converts an item code to its numeric id 1–24 through a fixed table; for example, "item0_3w"
	 * becomes 13. A null code gives 0, and any unknown code becomes "0", so parseInt also returns
	 * 0. itemIdToCode is the inverse.
	 */
	public int itemCodeToId(String code) {
		if(code == null) {
			return 0;
		}
		if(code.equals("item0_1w")) {
			code = "1";
		}
		else if(code.equals("item0_1s")) {
			code = "2";
		}
		else if(code.equals("item0_7w")) {
			code = "3";
		}
		else if(code.equals("item0_7s")) {
			code = "4";
		}
		else if(code.equals("item0_2w")) {
			code = "5";
		}
		else if(code.equals("item0_2s")) {
			code = "6";
		}
		else if(code.equals("item0_8w")) {
			code = "7";
		}
		else if(code.equals("item0_8s")) {
			code = "8";
		}
		else if(code.equals("item3_2w")) {
			code = "9";
		}
		else if(code.equals("item3_2s")) {
			code = "10";
		}
		else if(code.equals("item0_4w")) {
			code = "11";
		}
		else if(code.equals("item0_4s")) {
			code = "12";
		}
		else if(code.equals("item0_3w")) {
			code = "13";
		}
		else if(code.equals("item0_3s")) {
			code = "14";
		}
		else if(code.equals("item0_5w")) {
			code = "15";
		}
		else if(code.equals("item0_5s")) {
			code = "16";
		}
		else if(code.equals("item3_1w")) {
			code = "17";
		}
		else if(code.equals("item3_1s")) {
			code = "18";
		}
		else if(code.equals("item0_6w")) {
			code = "19";
		}
		else if(code.equals("item0_6s")) {
			code = "20";
		}
		else if(code.equals("item12_1w")) {
			code = "21";
		}
		else if(code.equals("item12_1s")) {
			code = "22";
		}
		else if(code.equals("item12_2w")) {
			code = "23";
		}
		else if(code.equals("item12_2s")) {
			code = "24";
		}
		else {
			code = "0";
		}
		return Integer.parseInt(code);
	}

	/**
	 * Maps a one-character string to a two-digit number: a–z give 11–36, 0–9 give 37–46, and
	 * anything else gives 0. Because each mapped character is two digits, the codes concatenated
	 * in getEncryptionText stay two digits per character.
	 */
	private static int getAlphabetNum(String key) {
		if(key.equals("a")) {
			return 11;
		}
		if(key.equals("b")) {
			return 12;
		}
		if(key.equals("c")) {
			return 13;
		}
		if(key.equals("d")) {
			return 14;
		}
		if(key.equals("e")) {
			return 15;
		}
		if(key.equals("f")) {
			return 16;
		}
		if(key.equals("g")) {
			return 17;
		}
		if(key.equals("h")) {
			return 18;
		}
		if(key.equals("i")) {
			return 19;
		}
		if(key.equals("j")) {
			return 20;
		}
		if(key.equals("k")) {
			return 21;
		}
		if(key.equals("l")) {
			return 22;
		}
		if(key.equals("m")) {
			return 23;
		}
		if(key.equals("n")) {
			return 24;
		}
		if(key.equals("o")) {
			return 25;
		}
		if(key.equals("p")) {
			return 26;
		}
		if(key.equals("q")) {
			return 27;
		}
		if(key.equals("r")) {
			return 28;
		}
		if(key.equals("s")) {
			return 29;
		}
		if(key.equals("t")) {
			return 30;
		}
		if(key.equals("u")) {
			return 31;
		}
		if(key.equals("v")) {
			return 32;
		}
		if(key.equals("w")) {
			return 33;
		}
		if(key.equals("x")) {
			return 34;
		}
		if(key.equals("y")) {
			return 35;
		}
		if(key.equals("z")) {
			return 36;
		}
		if(key.equals("0")) {
			return 37;
		}
		if(key.equals("1")) {
			return 38;
		}
		if(key.equals("2")) {
			return 39;
		}
		if(key.equals("3")) {
			return 40;
		}
		if(key.equals("4")) {
			return 41;
		}
		if(key.equals("5")) {
			return 42;
		}
		if(key.equals("6")) {
			return 43;
		}
		if(key.equals("7")) {
			return 44;
		}
		if(key.equals("8")) {
			return 45;
		}
		if(key.equals("9")) {
			return 46;
		}
		return 0;
	}
//通信
	private static String getEncryptionText(int userId, String codeText) {//暗号化1
		// Builds the comma-separated text sent to the server from the user id and an item code
		// split by underscores. Each group of characters becomes a concatenated digit string,
		// which is multiplied by 7 and split into quotient and remainder by 41.
		long calculateId = (long)userId/31;
		long calculateId2 = (long)userId%31;
		long[] encryptionText = new long[2];
		long[] encryptionText2 = new long[2];
		String[] code = new String[2];//文字コード
		int cnt = 0;
		for(int i=0; i<code.length; i++) {
			code[i] = "";
		}
		// With no underscore at all, cnt stays 0, code[0] is never parsed, and the output carries
		// a single 0,0 pair.
		for(int i=0; i<codeText.length(); i++) {//itemCodeを文字コードに置き換える
			if(String.valueOf(codeText.charAt(i)).equals("_")) {
				if(cnt < code.length) {//区切りで文字コードを計算
					// Nine characters give an 18-digit number, and seven times that still fits in
					// a long. Ten characters give 20 digits, which Long.parseLong cannot accept,
					// so it throws.
					long codeValue = 7 * Long.parseLong(code[cnt]);
					encryptionText[cnt] = codeValue/41;
					encryptionText2[cnt] = codeValue%41;
					cnt++;
				}
			} else {
				//a～z →	11～36
				//0～9 →	37～46
				code[cnt] += String.valueOf(getAlphabetNum(String.valueOf(codeText.charAt(i))));
			}
		}
		// The characters after the last underscore are not followed by another one, so with
		// exactly one underscore the second group is finished here.
		if(cnt == 1) {
			long codeValue = 7 * Long.parseLong(code[cnt]);
			encryptionText[cnt] = codeValue/41;
			encryptionText2[cnt] = codeValue%41;
		}
		//暗号化した文字を文字列に変換
		long checkSum = calculateId + calculateId2;
		for(int j=0; j<=cnt; j++) {
			checkSum += encryptionText[j] + encryptionText2[j];
		}
		// The output is the checksum mod 37, the user id's quotient and remainder by 31, and then
		// each group's quotient and remainder by 41, each followed by a comma. Example: user id
		// 100 with "item0_1w" gives groups 1930152337 and 3833, then pairs 329538203,36 and
		// 654,17, checksum 329538920 mod 37 = 11, and "11,3,7,329538203,36,654,17,".
		codeText = checkSum % 37 + ",";
		codeText += calculateId + ",";
		codeText += calculateId2 + ",";
		for(int j=0; j<=cnt; j++) {
			codeText += encryptionText[j] + ",";
			codeText += encryptionText2[j] + ",";
		}
		return codeText;
	}
	//道具画像クリック
	public int getItemIndex(int id) {
		// Compares the clicked view id with the five item image views to get inventory slot 0–4.
		// An id that matches none of them also returns 0, the same result as the first view.
		int itemIndex = 0;
		int imageViewItem1 = itemInterface.getId("imageViewItem1", "id");
		int imageViewItem2 = itemInterface.getId("imageViewItem2", "id");
		int imageViewItem3 = itemInterface.getId("imageViewItem3", "id");
		int imageViewItem4 = itemInterface.getId("imageViewItem4", "id");
		int imageViewItem5 = itemInterface.getId("imageViewItem5", "id");
		if(id != imageViewItem1) {
			if(id == imageViewItem2) {
				itemIndex = 1;
			} else if(id == imageViewItem3) {
				itemIndex = 2;
			} else if(id == imageViewItem4) {
				itemIndex = 3;
			} else if(id == imageViewItem5) {
				itemIndex = 4;
			} else {
				return itemIndex;
			}
		}
		return itemIndex;
	}
	/**
	 * Call this before the item is checked or used, because canUseItem, useItem and useItemHost
	 * read these entries for the acting slot.
	 */
	public void setTarget(int itemIndex, int me, int enemy) {
		targetPlayer[itemIndex] = me;
		targetEnemy[itemIndex] = enemy;
	}
	/**
	 * Entry point for the local player, who is always slot 0. It stops if the item in inventory
	 * slot itemIndex fails canUseItem or the battle has finished; otherwise it sends the use to
	 * the server. The effect is applied only when the reply arrives.
	 */
	public void sendDataItem(int itemIndex) {
		int userIdMe = 0;
		String itemCode = itemInterface.getItemCode(userIdMe, itemIndex);//道具コード取得

		if(!canUseItem(0, itemCodeToId(itemCode))) {
			itemInterface.notUseItem();
			return;
		}
		if(itemInterface.getFinish()) {
			return;
		}
		this.itemIndex = itemIndex;
		// From here userIdMe holds a user id rather than a slot, because the server text carries
		// the user id.
		userIdMe = itemInterface.getUserId(userIdMe);//ID取得
		sendDataUseItem(userIdMe, itemCode);//サーバーへ送信
		// Passes 2000, the same figure as the socket timeout in sendData. A confirmed use later
		// passes 0 from the private useItem.
		itemInterface.resetItemlock(2000);
	}
	/**
	 * Runs on the thread pool executor, so several sends can be in flight at once. If the executor
	 * rejects the task, the stack trace is printed and nothing is sent.
	 */
	public void sendDataUseItem(int userId, String codeText) {
		codeText = BattleItem.getEncryptionText(userId, codeText);
		try {
			new UDP(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codeText);
		} catch(RejectedExecutionException e) {
			e.printStackTrace();
		}

	}
	private String sendData(Object... val) {
		String codeText = (String)val[0];
		try {
			 byte[] sendData = codeText.getBytes("UTF-8");
	         byte[] recvData = new byte[16];
			InetAddress addr = InetAddress.getByName(ServerSetting.host("203.0.113.17"));
			DatagramPacket sendFormat = new DatagramPacket(sendData, sendData.length, addr, ServerSetting.port(addr, 55554));
			DatagramPacket recvFormat = new DatagramPacket(recvData, recvData.length);
			DatagramSocket sock = new DatagramSocket();
			try {
				sock.setSoTimeout(2000);
				sock.send(sendFormat);
				sock.receive(recvFormat);
			} finally {
				// Closing in finally releases the socket after a timeout or a send failure as
				// well.
				sock.close();
			}
			return new String(recvFormat.getData(), "UTF-8");//パケット内に受信データ取得
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Applies the pending item only when the reply begins ":ok," and the battle is not finished.
	 * Any other reply leaves the item unused and leaves the lock as sendDataItem set it.
	 */
	private void recvDataItem(String result) {
		if(!result.startsWith(":ok,")) {
			return;
		}
		if(itemInterface.getFinish()) {
			return;
		}
		useItem(itemIndex);
	}
	/**
	 * Applies the confirmed item for slot 0. It writes the command and effects, shows the used
	 * inventory image as battle_item_black, and passes 0 to resetItemlock. The view name adds one
	 * to the slot, so inventory slot 0 is imageViewItem1.
	 */
	private void useItem(int itemIndex) {
		int userIdMe = 0;
		// The code is read again from the inventory rather than reusing the one sent, so it
		// reflects the slot as it stands when the reply arrives.
		String itemCode = itemInterface.getItemCode(userIdMe, itemIndex);//道具コード取得

		setUseItemCommand(userIdMe, itemCode);

		//道具使用済みを表示
		String imageViewItem = "imageViewItem" + (itemIndex + 1);
		itemInterface.setImageResource(imageViewItem, "battle_item_black");

		itemInterface.resetItemlock(0);
	}

	/**
	 * Holds the BattleItem through a WeakReference, so a pending request does not keep it
	 * reachable. Once the object has been collected, doInBackground returns null and onPostExecute
	 * does nothing.
	 */
	private static class UDP extends AsyncTask<Object, Void, String> {
		private WeakReference<BattleItem> reference;

		private UDP(BattleItem ref) {
			reference = new WeakReference<BattleItem>(ref);
		}

		@Override
		protected String doInBackground(Object... val) {
			BattleItem ref = (reference != null) ? reference.get() : null;
			return (ref == null) ? null : ref.sendData(val);
		}

		@Override
		protected void onPostExecute(String result) {
			BattleItem ref = (reference != null) ? reference.get() : null;
			if(ref != null && ref.itemInterface != null && !result.isEmpty()) {
				ref.recvDataItem(result);
			}
		}
	}

	/**
	 * Sets the ally and enemy ranges for slot me. Type 2 gives allies 0–3 and enemies 0–2, both
	 * starting at 0. Type 4 splits slots into 0–1 and 2–3, and every other type splits them into
	 * 0–3 and 4–7. Example: type 4 with me 3 gives allies 2–3 and enemies 0–1.
	 */
	private void setLoopIndex(int me) {
		if(type == 2) {
			playerStart = 0;
			playerEnd = 4;
			enemyStart = 0;
			enemyEnd = 3;
		} else if(type == 4) {
			if(me <= 1) {
				playerStart = 0;
				playerEnd = 2;
				enemyStart = 2;
				enemyEnd = 4;
			} else {
				playerStart = 2;
				playerEnd = 4;
				enemyStart = 0;
				enemyEnd = 2;
			}
		} else {
			if(me <= 3) {
				playerStart = 0;
				playerEnd = 4;
				enemyStart = 4;
				enemyEnd = 8;
			} else {
				playerStart = 4;
				playerEnd = 8;
				enemyStart = 0;
				enemyEnd = 4;
			}
		}
	}

	/**
	 * Returns whether slot me may use item id now; apart from the slot ranges, it changes no
	 * state. Single-target items check the stored ally or enemy target, and all-target items pass
	 * when at least one slot in range would be affected. Ids 9, 10, 17 and 18, and any id outside
	 * 1–24, are refused. Ids 3, 4, 19, 20 and 24 always pass.
	 */
	private boolean canUseItem(int me, int id) {
		int itemMe = targetPlayer[me];
		int itemEnemy = targetEnemy[me];
		boolean useItemFlg = false;
		
		setLoopIndex(me);

		switch(id) {
		case 19://0_6w
		case 20://0_6s
			break;
		case 9://3_2w
		case 10://3_2s
		case 17://3_1w
		case 18://3_1s
			return false;

		case 1://0_1w
			if(itemInterface.getPlayerDead(itemMe)) {//攻撃対象が死亡
				return false;
			}
			if(itemInterface.getPlayerHp(itemMe) == itemInterface.getPlayerHpMax(itemMe)) {//HPマックス
				return false;
			}
			break;
		case 2://0_1s
			// Passes if any living ally is below max HP.
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {//攻撃対象が生存
					if(itemInterface.getPlayerHp(j) != itemInterface.getPlayerHpMax(j)) {//HPマックス以外
						useItemFlg = true;
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;
		case 5://0_2w
			// Needs a connected target. A dead one always qualifies; a living one qualifies only
			// if reraise state is neither 1 nor 2.
			if(itemInterface.getPlayerConnect(itemMe)) {//接続中
				if(itemInterface.getPlayerDead(itemMe)) {//攻撃対象が死亡
					break;
				} else {
					if((itemInterface.getPlayerState(itemMe, 1) == 1)//オートリレイズ中
					 || (itemInterface.getPlayerState(itemMe, 1) == 2)) {//オートリレイズ付与中
						return false;
					}
				}
			} else {
				return false;
			}
			break;
		case 6://0_2s
			// Passes if any connected ally is dead or has a reraise state other than 2, so a
			// living ally at state 1 still counts here.
			for(int j=playerStart; j<playerEnd; j++) {
				if(itemInterface.getPlayerConnect(j)) {//接続中
					if(itemInterface.getPlayerDead(j)) {//攻撃対象が死亡
						useItemFlg = true;
					} else {
						if(itemInterface.getPlayerState(j, 1) != 2) {//オートリレイズ付与中でない
							useItemFlg = true;
						}
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;
		case 3://0_7w
		case 4://0_7s
		case 24://12_2s
			break;
		case 21://12_1w
			if(itemInterface.getPlayerDead(itemMe)) {//攻撃対象が死亡
				return false;
			}
			break;
		case 7://0_8w
			if(itemInterface.getPlayerDead(itemMe)) {//攻撃対象が死亡
				return false;
			}
			// For the single-target version, state 4 must be exactly 0.
			if(itemInterface.getPlayerState(itemMe, 4) != 0) {
				return false;
			}
			break;
		case 8://0_8s
			// Passes if any living ally's state 4 is not yet 2, so allies holding the
			// single-target value 1 still count.
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {
					if(itemInterface.getPlayerState(j, 4) != 2) {
						useItemFlg = true;
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;
		case 23://12_2w
			if(itemInterface.getPlayerDead(itemMe)) {//攻撃対象が死亡
				return false;
			}
			break;
		case 22://12_1s
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {
					// Passes if any living ally lacks accel value 1.
					if(itemInterface.getPlayerState(j, 6) != 1) {
						useItemFlg = true;
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;

		//自分の選択した敵に使用する道具
		case 13://0_3w
			if(itemInterface.getPlayerDead(itemEnemy)) {//攻撃対象が死亡
				return false;
			}
			if(itemInterface.getPlayerState(itemEnemy, 2) != 0) {//毒無効
				return false;
			}
			break;
		case 15://0_5w
			if(itemInterface.getPlayerDead(itemEnemy)) {//攻撃対象が死亡
				return false;
			}
			if(itemInterface.getPlayerState(itemEnemy, 5) != 0) {//眠り無効
				return false;
			}
			break;

		//敵全体に使用する道具
		case 14://0_3s
			// Each enemy-wide check passes when some living enemy lacks the all-target value: 2
			// for poison and sleep, 1 for slow.
			for(int j=enemyStart; j<enemyEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {
					if(itemInterface.getPlayerState(j, 2) != 2) {
						useItemFlg = true;
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;
		case 11://0_4w
		case 12://0_4s
			for(int j=enemyStart; j<enemyEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {
					if(itemInterface.getPlayerState(j, 7) != 1) {
						useItemFlg = true;
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;
		case 16://0_5s
			for(int j=enemyStart; j<enemyEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {
					if(itemInterface.getPlayerState(j, 5) != 2) {
						useItemFlg = true;
					}
				}
			}
			if(!useItemFlg) {
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}
	/**
	 * Applies item id for slot me without calling canUseItem, so callers check first. It records
	 * the use, sets status states and icons, picks a front effect and sound, and shows the item
	 * message. On the host, useItemHost then applies HP, damage and reraise changes.
	 */
	public void useItem(int me, int id) {
		int itemMe = targetPlayer[me];
		int itemEnemy = targetEnemy[me];
		setLoopIndex(me);

		itemInterface.setUseItem(me, id);
		
		// These defaults apply to items whose case leaves them unset. Ids 9, 10, 17 and 18, and
		// unknown ids, set both to "".
		String effectFront = "effect_combo_plus";
		String oto = "se109";
		switch(id) {
		case 19://0_6w
			effectFront = "effect_thunder1";
			break;
		case 20://0_6s
			effectFront = "effect_thunder2";
			break;
		case 24://12_2s
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {//攻撃対象が生存
					itemInterface.setPlayerSp(j);
				}
			}
			effectFront = "effect_cure";
			oto = "se54";
			break;
		case 21://12_1w
			itemInterface.setPlayerAp(itemMe);
			oto = "se54";
			break;
		case 22://12_1s
			// Allies whose accel state is already 1 are skipped, so the icon is shown only for
			// newly accelerated allies.
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {//攻撃対象が生存
					if(itemInterface.getPlayerState(j, 6) == 1) {//アクセル付与済み
						continue;
					}

					setUseItemVisible(j, itemEnemy, id, true);

					itemInterface.setPlayerState(j, 6, 1);
				}
			}
			oto = "se54";
			break;
		case 23://12_2w
			itemInterface.setPlayerSp(itemMe);
			effectFront = "effect_cure";
			oto = "se54";
			break;
		case 1://0_1w
		case 2://0_1s
			effectFront = "effect_heal";
			oto = "se54";
			break;
		case 5://0_2w
			effectFront = "effect_resurrect1";
			oto = "se47";
			break;
		case 6://0_2s
			effectFront = "effect_resurrect2";
			oto = "se47";
			break;
		case 3://0_7w
		case 4://0_7s
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {//攻撃対象が生存
					itemInterface.useItemElixir(j);
				}
			}
			effectFront = "effect_cure";
			oto = "se54";
			break;
		case 7://0_8w
			itemInterface.setPlayerState(itemMe, 4, 1);
			effectFront = "effect_damage_plus";
			oto = "se29";
			break;
		case 8://0_8s
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {
					if(itemInterface.getPlayerState(j, 4) == 2) {
						continue;
					}
					itemInterface.setPlayerState(j, 4, 2);

					setUseItemVisible(j, itemEnemy, id, true);
				}
			}
			effectFront = "effect_damage_plus";
			oto = "se29";
			break;

		//自分の選択した敵に使用する道具
		case 13://0_3w
			itemInterface.setPlayerState(itemEnemy, 2, 1);
			effectFront = "effect_poison";
			oto = "se104";
			break;
		case 11://0_4w
		case 12://0_4s
			for(int j=enemyStart; j<enemyEnd; j++) {
				// Enemies that are dead or already slowed are skipped. Each newly slowed enemy
				// gets its icon, with itemMe passed as the user.
				if(itemInterface.getPlayerDead(j) || itemInterface.getPlayerState(j, 7) == 1) {
					continue;
				}
				itemInterface.setPlayerState(j, 7, 1);

				setUseItemVisible(itemMe, j, id, true);
			}
			effectFront = "effect_slow";
			oto = "se31";
			break;
		case 15://0_5w
			itemInterface.setPlayerState(itemEnemy, 5, 1);
			effectFront = "effect_sleep";
			oto = "se104";
			break;
		case 14://0_3s
			for(int j=enemyStart; j<enemyEnd; j++) {
				if(itemInterface.getPlayerDead(j) || itemInterface.getPlayerState(j, 2) == 2) {
					continue;
				}
				itemInterface.setPlayerState(j, 2, 2);

				setUseItemVisible(itemMe, j, id, true);
				// Unlike the slow and sleep loops, the poison-all loop also calls the interface's
				// useItemBreak for each affected enemy.
				itemInterface.useItemBreak(itemMe, j, id);
			}
			effectFront = "effect_poison";
			oto = "se104";
			break;
		case 16://0_5s
			for(int j=enemyStart; j<enemyEnd; j++) {
				if(itemInterface.getPlayerDead(j) || itemInterface.getPlayerState(j, 5) == 2) {
					continue;
				}
				itemInterface.setPlayerState(j, 5, 2);

				setUseItemVisible(itemMe, j, id, true);
			}
			effectFront = "effect_sleep";
			oto = "se104";
			break;
		case 9://3_2w
		case 10://3_2s
		case 17://3_1w
		case 18://3_1s
		default:
			effectFront = "";
			oto = "";
			break;
		}
		// Second pass for the single-target status items 7, 13 and 15: shows their icon, then
		// calls the interface's useItemBreak for the ally and enemy pair.
		switch(id) {
		case 13://0_3w
		case 15://0_5w
		case 7://0_8w
			setUseItemVisible(itemMe, itemEnemy, id, true);

			itemInterface.useItemBreak(itemMe, itemEnemy, id);
			break;
		}
		// Even ids also show the background effect; in the code table, every even id is an "s"
		// code, such as 2 for item0_1s.
		if(id%2 == 0) {
			itemInterface.showEffectBg(1);
		}
		itemInterface.showEffectFront(effectFront);
		itemInterface.startSe(oto, 1);
		itemInterface.showItemMessage(me, id);

		// HP, damage and reraise changes, including the random reraise roll, run only when getHost
		// is true.
		if(itemInterface.getHost()) {
			useItemHost(me, id);
		}
	}
	/**
	 * Relies on the slot ranges left by the useItem call that invokes it. Damage is a share of the
	 * target's max HP, truncated to int: 15% for 0_6w, and 40% to each living enemy for 0_6s. For
	 * example, max HP 250 gives 37 and 100.
	 */
	private void useItemHost(int me, int id) {
		int itemMe = targetPlayer[me];
		int itemEnemy = targetEnemy[me];
		switch(id) {
		case 19://0_6w
			if(!itemInterface.getPlayerDead(itemEnemy)) {//攻撃対象が生存
				float r = 0.15f;
				int dmg = (int)(itemInterface.getPlayerHpMax(itemEnemy) * r);
				itemInterface.setPlayerDamage(itemEnemy, dmg, 13);
			}
			break;
		case 20://0_6s
			for(int j=enemyStart; j<enemyEnd; j++) {
				if(itemInterface.getPlayerDead(j)) {//攻撃対象が死亡
					continue;
				}
				float r = 0.4f;
				int dmg = (int)(itemInterface.getPlayerHpMax(j) * r);
				itemInterface.setPlayerDamage(j, dmg, 13);
			}
			break;
		case 1://0_1w
			if(!itemInterface.getPlayerDead(itemMe)) {//攻撃対象が生存
				float r = 0.5f;
				itemInterface.playerHealItem(itemMe, r);
			}
			break;
		case 2://0_1s
		case 3://0_7w
		case 4://0_7s
			for(int j=playerStart; j<playerEnd; j++) {
				if(!itemInterface.getPlayerDead(j)) {//攻撃対象が生存
					float r = 1.0f;
					itemInterface.playerHealItem(j, r);
				}
			}
			break;
		case 5://0_2w
			if(!itemInterface.getPlayerConnect(itemMe)) {//接続中でない
				break;
			}
			if(itemInterface.getPlayerDead(itemMe)) {//攻撃対象が死亡
				// For a dead target, rnd is 0 or 1. On 0, reraise is set to -1 with no heal; on 1,
				// reraise is set to 3 with a heal at rate 0.5. A living target without reraise
				// state 1 or 2 gets reraise 1.
				int rnd = (int)(Math.random() * 2);
				if(rnd == 0) {
					itemInterface.setPlayerReraise(itemMe, -1);
					break;
				}
				float r = 0.5f;
				itemInterface.setPlayerReraise(itemMe, 3);
				itemInterface.playerHealItem(itemMe, r);
			} else {
				if((itemInterface.getPlayerState(itemMe, 1) == 1)//オートリレイズ中
				 || (itemInterface.getPlayerState(itemMe, 1) == 2)) {//オートリレイズ付与中
					break;
				}
				itemInterface.setPlayerReraise(itemMe, 1);
			}
			break;
		case 6://0_2s
			// Each connected dead ally gets reraise 4 and a heal at rate 1.0. Each connected
			// living ally not already at state 2 gets reraise 2.
			for(int j=playerStart; j<playerEnd; j++) {
				if(itemInterface.getPlayerConnect(j)) {//接続中
					if(itemInterface.getPlayerDead(j)) {//攻撃対象が死亡
						itemInterface.setPlayerReraise(j, 4);
						
						float r = 1.0f;
						itemInterface.playerHealItem(j, r);
					} else {
						if(itemInterface.getPlayerState(j, 1) == 2) {//オートリレイズ付与中
							continue;
						}
						itemInterface.setPlayerReraise(j, 2);
					}
				}
			}
			break;
		}
	}
	/**
	 * Runs useItemBreak for ids 8, 12, 14, 16 and 22, passing the slot as both user and target.
	 * Each call keeps that method's own early returns; for example, a living slot with sleep state
	 * 2 keeps it and its icon.
	 */
	public void useItemBreakAll(int itemMe) {
		useItemBreak(itemMe, itemMe, 8);
		useItemBreak(itemMe, itemMe, 12);
		useItemBreak(itemMe, itemMe, 14);
		useItemBreak(itemMe, itemMe, 16);
		useItemBreak(itemMe, itemMe, 22);
	}
	/**
	 * Resets one status state for the item's id, then hides the matching icon. Early returns leave
	 * both state and icon unchanged: accel and slow clear only when set. Living targets keep the
	 * all-target value 2 for sleep and the 0_8 effect, and for poison only when type is 13. Accel
	 * reads the target's state but clears the user's. Ids 9, 10 and ids without a case still reach
	 * the icon call.
	 */
	public void useItemBreak(int itemMe, int itemEnemy, int type) {//状態変化解除
		switch(type) {
		case 9://3_2w
			break;
		case 10://3_2s
			break;
		case 21://12_1w
		case 22://12_1s
			if(itemInterface.getPlayerState(itemEnemy, 6) == 0) {//アクセル中でない
				return;
			}
			itemInterface.setPlayerState(itemMe, 6, 0);
			break;
		case 11://0_4w
		case 12://0_4s
			if(itemInterface.getPlayerState(itemEnemy, 7) == 0) {//スロー中でない
				return;
			}
			itemInterface.setPlayerState(itemEnemy, 7, 0);
			break;
		case 13://0_3w
		case 14://0_3s
			if(!itemInterface.getPlayerDead(itemEnemy)) {//攻撃対象が生存
				if((itemInterface.getPlayerState(itemEnemy, 2) == 2)//毒付与状態
				 && (type == 13)) {
					return;
				}
			}
			itemInterface.setPlayerState(itemEnemy, 2, 0);
			break;
		case 15://0_5w
		case 16://0_5s
			if(!itemInterface.getPlayerDead(itemEnemy)) {//攻撃対象が生存
				if(itemInterface.getPlayerState(itemEnemy, 5) == 2) {//眠り付与状態
					return;
				}
			}
			itemInterface.setPlayerState(itemEnemy, 5, 0);
			break;
		case 7://0_8w
		case 8://0_8s
			if(!itemInterface.getPlayerDead(itemMe)) {//攻撃対象が生存
				if(itemInterface.getPlayerState(itemMe, 4) == 2) {
					return;
				}
			}
			itemInterface.setPlayerState(itemMe, 4, 0);
			break;
		}

		setUseItemVisible(itemMe, itemEnemy, type, false);
	}
	/**
	 * Builds the status view name imageViewStatePlayer<slot>_<no> and the image name icon_<kind>,
	 * then sets the image and its visibility. Enemy-side items use itemEnemy as the slot; the
	 * others use userId. Kinds with add false get suffix 1 for odd ids and 2 for even ones.
	 * Example: id 14 on enemy 5 gives imageViewStatePlayer5_3 with icon_poison2, and id 11 gives
	 * icon_down with no suffix.
	 */
	public void setUseItemVisible(int userId, int itemEnemy, int id, boolean state) {
		String imgView = "";
		String attr = "";
		int no = 0;
		boolean onEnemy = false;
		boolean add = true;
		switch(id) {
		case 21://12_1w
		case 22://12_1s
			imgView = "act";
			no = 1;
			break;
		case 5://0_2w
		case 6://0_2s
			imgView = "rev";
			// The revive kind leaves no at 0, so its view name ends in _0.
			add = false;
			break;
		case 7://0_8w
		case 8://0_8s
			imgView = "kyuso";
			no = 2;
			add = false;
			break;
		case 13://0_3w
		case 14://0_3s
			imgView = "poison";
			no = 3;
			onEnemy = true;
			add = false;
			break;
		case 11://0_4w
		case 12://0_4s
			imgView = "down";
			no = 5;
			onEnemy = true;
			break;
		case 15://0_5w
		case 16://0_5s
			imgView = "dark";
			no = 4;
			onEnemy = true;
			add = false;
			break;
		default:
			add = false;
			break;
		}
		String imgId = "imageViewStatePlayer";
		if(onEnemy) {//敵の番号
			imgId += itemEnemy;
		} else {//自分の番号
			imgId += userId;
		}
		imgId += "_" + no;

		attr = "icon_" + imgView;
		if(!add) {//画像名に番号を付ける
			int num = 2;
			if(id%2 != 0) {//奇数は1、偶数は2
				num = 1;
			}
			attr += num;
		}
		itemInterface.setImageResource(imgId, attr);

		int visible = View.VISIBLE;
		if(!state) {//付与無し
			visible = View.INVISIBLE;
		}
		itemInterface.setVisibility(imgId, visible);
	}
	/**
	 * Chooses a heal item for computer slot itemIndex and returns true as soon as one is used. The
	 * order is: revive-all when two or fewer allies live; single revive on a dead connected ally
	 * when three or fewer live; 0_7s, then 0_1s, when the side's total HP is under half; and
	 * finally 0_1w on the living ally with the lowest HP ratio below 0.5.
	 */
	public boolean canUseItemHeal(int itemIndex) {
		setLoopIndex(itemIndex);

		int playerCnt = getAliveCount();//味方生存確認
		if(playerCnt <= 3) {
			if(playerCnt <= 2) {//味方が２名以下
				if(itemInterface.checkItemCode(itemIndex, "item0_2s")) {
					useItemCpu(itemIndex, 6);
					return true;
				}
			}

			int deadPlayer = getTargetDead();
			if(itemInterface.checkItemCode(itemIndex, "item0_2w")) {
				// 10 is the "no target" value returned by getTargetDead and getTargetHeal, and it
				// lies outside every slot range.
				if(deadPlayer != 10) {//死亡者がいるなら
					// Overwrites this slot's stored ally target so that setUseItemCommand and
					// useItem act on the dead ally.
					targetPlayer[itemIndex] = deadPlayer;
					useItemCpu(itemIndex, 5);
					return true;
				}
			}
		}

		int healMe = getTargetHeal();
		boolean useItemHealFlg = false;
		useItemHealFlg = canUseItemHealAll();
		if(itemInterface.checkItemCode(itemIndex, "item0_7s")) {
			if(useItemHealFlg == true) {
				useItemCpu(itemIndex, 4);
				return true;
			}
		}
		if(itemInterface.checkItemCode(itemIndex, "item0_1s")) {
			if(useItemHealFlg == true) {
				useItemCpu(itemIndex, 2);
				return true;
			}
		}
		if(itemInterface.checkItemCode(itemIndex, "item0_1w")) {
			if(healMe != 10) {
				targetPlayer[itemIndex] = healMe;
				useItemCpu(itemIndex, 1);
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true when the living allies' summed HP is below half their summed max HP; for
	 * example, 300 of 800 qualifies because 300 < 400. With no living allies, 0 < 0 is false.
	 */
	private boolean canUseItemHealAll() {
		int playerHpMax = 0;
		int playerHp = 0;
		for(int i=playerStart; i<playerEnd; i++) {
			if(!itemInterface.getPlayerDead(i)) {//生存
				playerHpMax += itemInterface.getPlayerHpMax(i);
				playerHp += itemInterface.getPlayerHp(i);
			}
		}
		if(playerHp < (playerHpMax * 0.5)) {
			return true;
		}
		return false;
	}
	private int getAliveCount() {
		int playerCnt = 0;
		for(int i=playerStart; i<playerEnd; i++) {
			if(!itemInterface.getPlayerDead(i)) {//生存
				++playerCnt;
			}
		}
		return playerCnt;
	}
	/**
	 * Picks a living enemy slot uniformly at random, or returns 10 when none lives.
	 */
	private int getTargetEnemy() {
		ArrayList<Integer> enemyTarget = new ArrayList<>();
		for(int i=enemyStart; i<enemyEnd; i++) {
			if(!itemInterface.getPlayerDead(i)) {
				enemyTarget.add(i);
			}
		}
		int targetCnt = enemyTarget.size();
		if(targetCnt != 0) {
			int rnd = (int)(Math.random() * targetCnt);
			return enemyTarget.get(rnd);
		}
		return 10;
	}
	/**
	 * Finds the living ally with the lowest HP-to-max ratio below 0.5; ratios 0.4 and 0.2 pick the
	 * 0.2 slot. The strict comparison keeps the earlier slot on a tie, and 10 means nobody
	 * qualifies.
	 */
	private int getTargetHeal() {
		int playerCnt = 10;
		float hpMin = 1.0f;
		for(int i=playerStart; i<playerEnd; i++) {
			if(!itemInterface.getPlayerDead(i)) {//生存
				float playerHp = itemInterface.getPlayerHp(i) * 1.0f;
				float playerHpMax = itemInterface.getPlayerHpMax(i) * 1.0f;
				float hpRate= playerHp / playerHpMax;
				if(hpRate < 0.5) {
					if(hpRate < hpMin) {
						playerCnt = i;
						hpMin = hpRate;
					}
				}
			}
		}
		return playerCnt;
	}
	/**
	 * The loop returns the lowest-numbered slot that qualifies.
	 */
	private int getTargetDead() {
		//計算内容:	死亡と接続を確認
		//戻り値:	死亡かつ接続中の味方の通し番号、見つからなければ10
		for(int i=playerStart; i<playerEnd; i++) {
			if(itemInterface.getPlayerDead(i)) {
				if(itemInterface.getPlayerConnect(i)) {
					return i;
				}
			}
		}
		return 10;
	}
	/**
	 * Uses a non-heal item for a computer slot. Half the time it does nothing; otherwise it takes
	 * the first non-empty inventory slot 0–4, where "0" marks empty. It uses that item only if its
	 * id is above 6, which excludes the heal and revive ids 1–6 and the id 0 from an empty
	 * inventory. Slots other than 0 first get a random living enemy as target.
	 */
	public boolean canUseItemEtc(int itemIndex) {
		int rnd = (int)(Math.random() * 2);
		if(rnd != 1) {
			return false;
		}
		setLoopIndex(itemIndex);

		String code = "0";
		int i;//道具のIDチェック
		for(i=0; i<5; i++) {		//０番目から
			code = itemInterface.getItemCode(itemIndex, i);//コード取得
			if(!code.equals("0")) {//道具あり
				break;
			}
		}
		int itemId = itemCodeToId(code);
		if(itemId <= 6) {//補助道具未所持
			return false;
		}
		if(itemIndex != 0) {
			targetEnemy[itemIndex] = getTargetEnemy();
		}
		useItemCpu(itemIndex, itemId);
		return true;
	}
	/**
	 * Slot 0 goes through the server path: it finds the inventory slot holding id and calls
	 * sendDataItem, falling back to inventory slot 0 when none matches. Other slots apply at once
	 * through setUseItemCommand, using the code rebuilt by itemIdToCode.
	 */
	private void useItemCpu(int itemIndex, int id) {
		int userIdMe = 0;
		if(itemIndex == userIdMe) {
			for(int i=0; i<5;i++) {
				if(id == itemCodeToId(itemInterface.getItemCode(itemIndex, i))) {
					userIdMe = i;
					break;
				}
			}
			sendDataItem(userIdMe);
		} else {
			String itemCode = itemIdToCode(id);
			setUseItemCommand(itemIndex, itemCode);
		}
	}
	/**
	 * Writes the command "5=<code>=<ally user id>=<enemy user id>" for the acting slot, calls
	 * resetItemCode with the code, and then applies the effects. Example: item0_3w with target
	 * user ids 12 and 40 gives "5=item0_3w=12=40".
	 */
	private void setUseItemCommand(int itemIndex, String itemCode) {
		int me = targetPlayer[itemIndex];
		int enemy = targetEnemy[itemIndex];
		int id = itemCodeToId(itemCode);
		//行動を書き込み
		String command = "5=" + itemCode + "=" + itemInterface.getUserId(me) + "=";
		command += itemInterface.getUserId(enemy);
		itemInterface.setPlayerCommand(itemIndex, command);
		itemInterface.resetItemCode(itemIndex, itemCode);

		//道具の効果を反映
		useItem(itemIndex, id);
	}

	/**
	 * Inverse of itemCodeToId for ids 1–24. Any other id returns "", which itemCodeToId turns back
	 * into 0.
	 */
	public String itemIdToCode(int id) {
		String itemCode = "";
		switch(id) {
		case 1:
			itemCode = "item0_1w";
			break;
		case 2:
			itemCode = "item0_1s";
			break;
		case 3:
			itemCode = "item0_7w";
			break;
		case 4:
			itemCode = "item0_7s";
			break;
		case 5:
			itemCode = "item0_2w";
			break;
		case 6:
			itemCode = "item0_2s";
			break;
		case 7:
			itemCode = "item0_8w";
			break;
		case 8:
			itemCode = "item0_8s";
			break;
		case 9:
			itemCode = "item3_2w";
			break;
		case 10:
			itemCode = "item3_2s";
			break;
		case 11:
			itemCode = "item0_4w";
			break;
		case 12:
			itemCode = "item0_4s";
			break;
		case 13:
			itemCode = "item0_3w";
			break;
		case 14:
			itemCode = "item0_3s";
			break;
		case 15:
			itemCode = "item0_5w";
			break;
		case 16:
			itemCode = "item0_5s";
			break;
		case 17:
			itemCode = "item3_1w";
			break;
		case 18:
			itemCode = "item3_1s";
			break;
		case 19:
			itemCode = "item0_6w";
			break;
		case 20:
			itemCode = "item0_6s";
			break;
		case 21:
			itemCode = "item12_1w";
			break;
		case 22:
			itemCode = "item12_1s";
			break;
		case 23:
			itemCode = "item12_2w";
			break;
		case 24:
			itemCode = "item12_2s";
			break;
		}
		return itemCode;
	}
}
