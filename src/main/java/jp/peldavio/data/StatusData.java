/*
 * Loads the current player's own status from a JSON endpoint into public fields. It follows the
 * same flow as the friend profile loader, but adds a gold field and has no setting, syame or
 * disable flags. loadJson returns 1 for a null body and 2 when session_time_out appears in the raw
 * text. Otherwise it parses with strict getters, decodes five free-text fields and returns 0; a
 * JSONException is printed and yields 1.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusData {

	public String character = "";
	public String gun = "";
	public String param = "";
	public String state = "";
	public String gold = "";

	public String title = "";
	public String point = "";
	public String equip = "";
	public String option = "";

	public String comment = "";
	public String intro = "";
	public String hobby = "";

	public String playerImg = "";
	public String plate1Img = "";
	public String plate2Img = "";
	public String plate3Img = "";

	public String plate4Img = "";
	public String plate5Img = "";
	public String plate6Img = "";
	public String plate7Img = "";
	public String plate8Img = "";

	public int kiai = 0;
	public int monsterZukanNum = 0;
	public int bossZukanNum = 0;
	public int kyoukanZukanNum = 0;
	public int nakamaMonsterZukanNum = 0;
	public int plantZukanNum = 0;
	public int jyusyouHistNum = 0;
	public int kikakuHistNum = 0;
	public int shiteiHistNum = 0;
	public int presentHistNum = 0;

	/**
	 * Defaults to 1 while the other counters default to 0, so a caller sees 1 until
	 * jyusyou_img_num arrives.
	 */
	public int jyusyouImgNum = 1;

	/**
	 * Fields are overwritten in place, so callers should check for a result of 0 before trusting
	 * them.
	 */
	public int loadJson(String api_url){
		String json = Util.sendRequest(api_url);

		// A null from Util.sendRequest and unparseable JSON both return 1, so a caller cannot tell
		// them apart from the result alone.
		if(json == null){
			return 1;
		}else if(json.contains("session_time_out")){
			return 2;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);

			// A missing key throws JSONException at that line; fields assigned above it keep their
			// new values and the rest keep their previous ones.
			this.character = jsonObject.getString("char");
			this.gun = jsonObject.getString("gun");
			this.param = jsonObject.getString("param");
			this.state = jsonObject.getString("state");
			this.gold = jsonObject.getString("gold");

			this.title = jsonObject.getString("title");
			this.point = jsonObject.getString("point");
			this.equip = jsonObject.getString("equip");
			this.option = jsonObject.getString("option");

			this.comment = jsonObject.getString("comment");
			this.intro = jsonObject.getString("introduction");
			this.hobby = jsonObject.getString("hobby");

			this.playerImg = jsonObject.getString("player_img");
			this.plate1Img = jsonObject.getString("plate1_img");
			this.plate2Img = jsonObject.getString("plate3_img");
			this.plate3Img = jsonObject.getString("plate2_img");

			this.plate4Img = jsonObject.getString("plate4_img");
			this.plate5Img = jsonObject.getString("plate5_img");
			this.plate6Img = jsonObject.getString("plate6_img");

			this.kiai = jsonObject.getInt("kiai");
			this.monsterZukanNum = jsonObject.getInt("monster_zukan_num");
			this.bossZukanNum = jsonObject.getInt("boss_zukan_num");
			this.kyoukanZukanNum = jsonObject.getInt("kyoukan_zukan_num");
			this.nakamaMonsterZukanNum = jsonObject.getInt("nakama_monster_zukan_num");
			this.plantZukanNum = jsonObject.getInt("plant_zukan_num");
			this.jyusyouHistNum = jsonObject.getInt("jyusyou_hist_num");
			this.kikakuHistNum = jsonObject.getInt("kikaku_hist_num");
			this.shiteiHistNum = jsonObject.getInt("shitei_hist_num");
			this.presentHistNum = jsonObject.getInt("present_hist_num");
			this.jyusyouImgNum = jsonObject.getInt("jyusyou_img_num");

			// Decoding happens only once every key has been read successfully, so a failed load
			// leaves these fields undecoded.
			this.character = Util.decodeString(this.character);
			this.gun = Util.decodeString(this.gun);
			this.comment = Util.decodeString(this.comment);
			this.intro = Util.decodeString(this.intro);
			this.hobby = Util.decodeString(this.hobby);

			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
