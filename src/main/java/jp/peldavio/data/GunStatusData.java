/*
 * Loads a group's status as JSON into public fields: flags, counts, display strings and a set of
 * URLs. loadJson requests the URL and returns 1 for a null body and 2 when the text contains
 * session_time_out. Otherwise it parses with strict getters and passes six text fields through
 * Util.decodeString before returning 0. Any JSONException is printed and turns into 1.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GunStatusData {
	public String info = "";
	public String member = "";
	public String gunImg = "";
	public String exp = "";
	public String join = "";
	public String event = "";
	public String capture = "";
	public String gold = "";
	public String gunBattle = "";
	public String gunBossBattle = "";
	/**
	 * These int fields are read with getInt and stay 0 until a successful load; a missing key
	 * aborts the load.
	 */
	public int gunBossHp = 0;
	public int commandEnable = 0;
	public int unionEnable = 0;
	public int dengonEnable = 0;

	public int bbs1_num = 0;
	public int bbs2_num = 0;
	public int bbs3_num = 0;

	public String bbs1Url = "";
	public String bbs2Url = "";
	public String bbs3Url = "";
	public String bbs4Url = "";
	public String bossZukanUrl = "";
	public String jusyouUrl = "";
	public String commandUrl = "";

	public String dattaiUrl = "";
	public String nyuudanUrl = "";

	/**
	 * Returns 0 on success, 1 on no body or a parse failure, and 2 on a timed-out session; results
	 * are written into this object rather than returned.
	 */
	public int loadJson(String api_url){
		String json = Util.sendRequest(api_url);

		if(json == null){
			return 1;
		}else if(json.contains("session_time_out")){
			return 2;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);

			// A missing key throws at that point, leaving earlier fields updated and later ones
			// unchanged.
			this.info = jsonObject.getString("info");
			this.member = jsonObject.getString("member");
			this.gunImg = jsonObject.getString("gun_img");
			this.exp = jsonObject.getString("exp");
			this.join = jsonObject.getString("join");
			this.event = jsonObject.getString("event");
			this.capture = jsonObject.getString("capture");
			this.gold = jsonObject.getString("gold");
			this.gunBattle = jsonObject.getString("gun_battle");
			this.gunBossBattle = jsonObject.getString("gun_boss_battle");
			this.gunBossHp = jsonObject.getInt("gun_boss_hp");
			this.commandEnable = jsonObject.getInt("command_enable");
			this.unionEnable = jsonObject.getInt("union_enable");
			this.dengonEnable = jsonObject.getInt("dengon_enable");

			this.bbs1_num = jsonObject.getInt("bbs1_num");
			this.bbs2_num = jsonObject.getInt("bbs2_num");
			this.bbs3_num = jsonObject.getInt("bbs3_num");

			this.bbs1Url = jsonObject.getString("bbs1_url");
			this.bbs2Url = jsonObject.getString("bbs2_url");
			this.bbs3Url = jsonObject.getString("bbs3_url");
			this.bbs4Url = jsonObject.getString("bbs4_url");
			this.bossZukanUrl = jsonObject.getString("boss_zukan_url");
			this.jusyouUrl = jsonObject.getString("jusyou_url");
			this.commandUrl = jsonObject.getString("command_url");

			this.dattaiUrl = jsonObject.getString("dattai_url");
			this.nyuudanUrl = jsonObject.getString("nyuudan_url");

			// Only these six text fields are decoded, and only after all reads succeed; the URL
			// fields and gunImg are stored exactly as received.
			this.info = Util.decodeString(this.info);
			this.member = Util.decodeString(this.member);
			this.exp = Util.decodeString(this.exp);
			this.join = Util.decodeString(this.join);
			this.event = Util.decodeString(this.event);
			this.capture = Util.decodeString(this.capture);

			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
