/*
 * Holds one battle participant's stats, status-effect turn counters, five item slots and character
 * images. parseJson fills the fields from a server JSON object and keeps the current value for any
 * absent or null key. It then copies hp into hpMax, resets every slot to "0" and lets setItemDeck
 * spread the dash-separated deck over the slots. getState and setState reach seven status counters
 * by number. remove() recycles the bitmaps and detaches the ImageView; it also nulls itemCodes, so
 * parseJson and the item-code methods cannot be used after it.
 */
package jp.peldavio.online;

import android.graphics.Bitmap;
import android.widget.ImageView;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BattlePlayerData {
	public boolean cpu = false; //CPU
	public boolean dead = false; //戦闘不能
	public boolean pinch = false; //瀕死
	public boolean moving = false; //動作中
	public boolean freezing = false; //静止中
	public boolean dummyData = false; //ダミーデータ使用中

	//プレイヤーデータ
	public int userId = 0; //ユーザーID(基本は0)
	public int lv = 0; //LV
	public int hpMax = 0; //HP(補正後)
	public int hp = 0; //HP(補正前)HP表示用
	public int str = 0; //攻撃力(補正前)
	public int def = 0; //防御力(補正前)
	public int agi = 0; //速度(補正前)
	public int job = 0; //職種
	public int hpDefault = 0; //HP(補正前)
	public int strDefault = 0; //攻撃力(補正前)
	public int defDefault = 0; //防御力(補正前)
	public int agiDefault = 0; //速度(補正前)
	public int winPoint = 0;

	//バトルAI用
	public int targetPlayer = 0; //狙っている味方のインデックス
	public int targetEnemy = 0; //狙っている敵のインデックス

	//バトルデータ
	public int gameId = 0; //ゲームサーバーID
	public int damagePoint = 0; //攻撃回数
	public int supportPoint = 0; //支援回数
	public int itemPoint = 0; //アイテム使用
	public int shield = 0; //シールド(ダメージ回数)
	public int reraise = 0; //強制ライズ(ターン数)
	public int poison = 0; //毒(ターン数)
	public int comboPlus = 0; //Zシール(ターン数)
	public int damageUp = 0; //ライズ(ターン数)
	public int darkness = 0; //道連れチェック用
	public int burst = 0; //Rシール(ターン数)
	public int change = 0; //チェンジ(ターン数)
	public int damageMin = 0; //9999チェック用
	public int damageMax = 0; //9999チェック用

	//アイテム状態
	public int potion = 0; //使用回数
	public int itemCount = 0; //装備数カウント
	/**
	 * Always five slots. parseJson writes "0" into each before the deck is applied, so "0" marks
	 * an empty slot and the equals calls in resetItemCode and checkItemCode do not hit null after
	 * a parse.
	 */
	public String[] itemCodes = new String[5]; //アイテムコードリスト(API結果取得用)

	public int autoType = 4; //自動型
	public int ap = 0; //攻撃準備
	public int apMax = 5000; //攻撃準備用
	public long apTime = 0; //攻撃準備用

	public String name = ""; //プレイヤー名
	public String charId = ""; //キャラID
	public String jobName = ""; //職種名
	public String image = ""; //キャラ画像URL
	public String deck = ""; //デッキ(レスポンス取得用)
	public ImageView imageView; //キャラ画像
	public Bitmap[] bitmaps; //キャラ画像保存用

//=========================
//基本処理
//=========================

	//状態変更
	public int getState(int stateNum){
		// Numbers 1 to 7 pick reraise, poison, comboPlus, damageUp, darkness, burst and change, in
		// that order. Any other number, 0 included, reads as 0.
		switch(stateNum){
		case 1: return reraise;
		case 2: return poison;
		case 3: return comboPlus;
		case 4: return damageUp;
		case 5: return darkness;
		case 6: return burst;
		case 7: return change;
		}
		return 0;
	}
	public void setState(int stateNum,int value){
		// Uses the same 1 to 7 numbering as getState; other numbers are ignored.
		switch(stateNum){
		case 1: reraise=value; break;
		case 2: poison=value; break;
		case 3: comboPlus=value; break;
		case 4: damageUp=value; break;
		case 5: darkness=value; break;
		case 6: burst=value; break;
		case 7: change=value; break;
		}
	}
	//解放処理
	public void remove(){
		if(bitmaps!=null){
			final int length=bitmaps.length;
			for(int i=0;i<length;++i){
				if(bitmaps[i]!=null){
					// Recycling frees each bitmap's pixel memory. Dropping the array afterwards
					// makes getImage return null, and setBitmap and setImage do nothing.
					bitmaps[i].recycle();
					bitmaps[i]=null;
				}
			}
			bitmaps=null;
		}

		if(imageView!=null){
			// The view is emptied as well, so it no longer draws or holds the bitmaps that were
			// just recycled.
			imageView.setBackground(null);
			imageView.setImageDrawable(null);
			imageView=null;
		}
		itemCodes=null;
	}

//=========================
//戦闘処理
//=========================

	//JSON解析(値がないキーは現在の値を保持)
	public int parseJson(String json){
		// Returns 0 on success, 1 for null input and 2 when the text is not a JSON object or a
		// numeric key holds a non-number. On 2, fields read before the failing key keep their new
		// values.
		if(json==null) return 1;
		try{
			final JSONObject obj=new JSONObject(json);
			if(!obj.isNull("name")) name=Util.encodeString(obj.getString("name"));
			if(!obj.isNull("char_id")) charId=obj.getString("char_id");
			if(!obj.isNull("job_name")) jobName=obj.getString("job_name");
			if(!obj.isNull("image")) image=obj.getString("image");
			if(!obj.isNull("deck")) deck=obj.getString("deck");
			if(!obj.isNull("lv")) lv=obj.getInt("lv");
			if(!obj.isNull("hp")) hp=obj.getInt("hp");
			if(!obj.isNull("str")) str=obj.getInt("str");
			if(!obj.isNull("def")) def=obj.getInt("def");
			if(!obj.isNull("agi")) agi=obj.getInt("agi");
			if(!obj.isNull("job_base")) job=obj.getInt("job_base");
			if(!obj.isNull("game_id")) gameId=obj.getInt("game_id");
			if(!obj.isNull("win_point")) winPoint=obj.getInt("win_point");
			if(!obj.isNull("hp_default")) hpDefault=obj.getInt("hp_default");
			if(!obj.isNull("str_default")) strDefault=obj.getInt("str_default");
			if(!obj.isNull("def_default")) defDefault=obj.getInt("def_default");
			if(!obj.isNull("agi_default")) agiDefault=obj.getInt("agi_default");
			// hpMax is taken from hp even when "hp" was absent, so it copies whatever hp already
			// held.
			hpMax=hp;
			itemCodes[0]="0";
			itemCodes[1]="0";
			itemCodes[2]="0";
			itemCodes[3]="0";
			itemCodes[4]="0";
			setItemDeck();
			return 0;
		}catch(final JSONException e){
			e.printStackTrace();
		}
		return 2;
	}

	//編成アイテム
	private void setItemDeck(){
		// Limit -1 keeps trailing empty pieces, which the loop skips like inner ones. For example,
		// "12-0--34" gives "12","0","","34", so the slots become "12","0","34","0","0" and
		// itemCount grows by 2 on top of its current value. The loop stops after the fifth slot.
		final String item[]=deck.split("-",-1);
		final int itemLength=item.length;

		int index=0;
		for(int i=0;i<itemLength;++i){
			if(item[i]==null||item[i].isEmpty()) continue;
			if(!item[i].equals("0")) ++itemCount; //装備数カウント
			itemCodes[index]=item[i];
			++index;
			if(index>4) break;
		}
	}

	//アイテムコード除去
	public void resetItemCode(String itemCode){
		final int itemLength=itemCodes.length;
		for(int i=0;i<itemLength;++i){
			// Only the first matching slot is cleared and counted down; with no match nothing
			// changes.
			if(itemCodes[i].equals(itemCode)){
				itemCodes[i]="0";
				--itemCount;
				break;
			}
		}
	}
	//アイテムコード有無
	public boolean checkItemCode(String itemCode){
		final int itemLength=itemCodes.length;
		for(int i=0;i<itemLength;++i){
			if(itemCodes[i].equals(itemCode)) return true;
		}
		return false;
	}

	//画像取得
	public Bitmap getImage(int num){
		if(bitmaps!=null) return bitmaps[num];
		return null;
	}
	//画像設定
	public void setBitmap(int num,Bitmap bmp){
		if(bitmaps!=null) bitmaps[num]=bmp;
	}

	//画像変更
	public void setImage(int num){
		if(imageView!=null&&bitmaps!=null) imageView.setImageBitmap(bitmaps[num]);
	}
}
