/*
 * Loads the player's home-page state from a JSON endpoint: images, text, link URLs, new-item
 * markers and progress bars. loadJson first classifies the raw response by substring: null gives
 * 1, session_time_out gives 2, and a lv_up= or lv_down= marker stores the rest of the text as a
 * URL and gives 3 or 4. Only otherwise is the text parsed as JSON. A successful parse returns 0
 * after decoding tweet; a JSONException returns 1.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MypageData {
	public int monsterId = 0;
	public String playerImg = "";
	public String monsterImg = "";
	public String tweet = "";
	public String message = "";
	public String advice = "";
	public String trUrl = "";
	public String danUrl = "";
	public String quizUrl = "";
	public String battleUrl = "";

	/** new **/
	public String newBattle = "";
	public String newGacha = "";
	public String newInfo = "";
	public String newMail = "";
	public String newDengon = "";
	public String newPresent = "";
	public String newGuild = "";
	public String newOuen = "";

	/** ステータス **/
	public String lvUpUrl = "";
	/**
	 * Set only by the 3 and 4 branches of loadJson; the JSON path never writes these two fields,
	 * so each keeps the last marker value seen.
	 */
	public String lvDownUrl = "";

	public String uranaiBar = "";
	public String quizBar = "";
	public String danBar = "";
	public String fieldBar = "";
	public String mbBar = "";
	public String trBar = "";

	public String uranaiText = "";
	public String quizText = "";
	public String danText = "";
	public String fieldText = "";
	public String mbText = "";
	public String trText = "";

	public String senkyou = "";
	public String goldRireki = "";
	public String messageMore = "";
	public String adviceMore = "";
	public String helpUrl = "";

	/**
	 * Branch order matters: the timeout check wins over the level markers, and lv_up= is tested
	 * before lv_down=, so a body containing both returns 3.
	 */
	public int loadJson(String api_url){
		String json = Util.sendRequest(api_url);

		if(json == null){
			return 1;
		}else if(json.contains("session_time_out")){
			return 2;
		}else if(json.contains("lv_up=")){
			// replaceAll treats its first argument as a regex, but "lv_up=" has no special
			// characters, so every occurrence is removed literally; a body "lv_up=/next.php"
			// leaves lvUpUrl as "/next.php".
			this.lvUpUrl = json.replaceAll("lv_up=", "");
			return 3;
		}else if(json.contains("lv_down=")){
			this.lvDownUrl = json.replaceAll("lv_down=", "");
			return 4;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);

			// monster_id is read with getInt; a missing key here or below aborts the load, with
			// earlier fields already updated.
			this.monsterId = jsonObject.getInt("monster_id");
			this.playerImg = jsonObject.getString("player_img");
			this.monsterImg = jsonObject.getString("monster_img");

			this.tweet = jsonObject.getString("tweet");
			this.message = jsonObject.getString("message");
			this.advice = jsonObject.getString("advice");

			this.trUrl = jsonObject.getString("tr_url");
			this.danUrl = jsonObject.getString("dan_url");
			this.quizUrl = jsonObject.getString("quiz_url");

			this.battleUrl = jsonObject.getString("battle_url");
			this.newBattle = jsonObject.getString("new_battle");
			this.newGacha = jsonObject.getString("new_gacha");
			this.newInfo = jsonObject.getString("new_info");
			this.newMail = jsonObject.getString("new_mail");
			this.newDengon = jsonObject.getString("new_dengon");
			this.newPresent = jsonObject.getString("new_present");
			this.newGuild = jsonObject.getString("new_gild");
			this.newOuen = jsonObject.getString("new_ouen");

			this.uranaiBar = jsonObject.getString("uranai_bar");
			this.quizBar = jsonObject.getString("quiz_bar");
			this.danBar = jsonObject.getString("dan_bar");
			this.fieldBar = jsonObject.getString("field_bar");
			this.mbBar = jsonObject.getString("mb_bar");
			this.trBar = jsonObject.getString("tr_bar");
			this.uranaiText = jsonObject.getString("uranai_text");
			this.quizText = jsonObject.getString("quiz_text");
			this.danText = jsonObject.getString("dan_text");
			this.fieldText = jsonObject.getString("field_text");
			this.mbText = jsonObject.getString("mb_text");
			this.trText = jsonObject.getString("tr_text");

			this.senkyou = jsonObject.getString("senkyou");
			this.goldRireki = jsonObject.getString("gold_rireki");
			this.messageMore = jsonObject.getString("message_more");
			this.adviceMore = jsonObject.getString("advice_more");

			this.helpUrl = jsonObject.getString("help_url");

			// tweet is the only field decoded, and only after every key has been read
			// successfully.
			this.tweet = Util.decodeString(this.tweet);

			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
