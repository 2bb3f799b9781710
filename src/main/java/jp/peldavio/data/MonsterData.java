/*
 * Fills nine string fields describing one monster from a JSON response fetched by loadJson. It
 * returns 0 on success, 1 for a null body or a JSONException, and 2 when the text contains
 * session_time_out. It decodes nothing, storing every value exactly as received.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MonsterData {
	public String character = "";
	public String type	 = "";
	public String param = "";
	public String senreki = "";
	public String skillLv = "";
	public String skill = "";
	public String equip = "";
	public String seed = "";
	public String monsterImg = "";

	public int loadJson(String api_url){
		String json = Util.sendRequest(api_url);

		if(json == null){
			return 1;
		}else if(json.contains("session_time_out")){
			return 2;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);

			this.character = jsonObject.getString("char");
			this.type = jsonObject.getString("type");
			this.param = jsonObject.getString("param");
			this.senreki = jsonObject.getString("senreki");
			this.skillLv = jsonObject.getString("skill_lv");
			this.skill = jsonObject.getString("skill");
			this.equip = jsonObject.getString("equip");
			this.seed = jsonObject.getString("seed");
			this.monsterImg = jsonObject.getString("monster_img");

			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
