/*
 * Reads a player display snapshot from a JSON reply into public fields and returns 0 on success.
 * It returns 1 for null, empty or unparsable input or a failed key, and 2 when the raw text
 * contains the session timeout marker. Optional keys are copied first under null checks. The
 * required online_* keys are then read without checks, so a reply lacking any of them aborts the
 * parse. The object is updated in place and can be reused across replies.
 */
package jp.peldavio.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display state parsed from a server JSON reply. The keys up to detail_lv, and online_battle7_point
 * and online_battle8_point, are optional and keep their defaults when absent or null. The other
 * online_* keys are required.
 */
public class UI2UiData {
	public int gunId;
	public int kizuna;
	public String name;
	public String gunName;
	public String lv;
	public String gold;
	public String detailGold;
	public String detailKizuna;
	public String detailLv;
	public boolean onlineBattle1Enable;
	public boolean onlineBattle2Enable;
	public boolean onlineBattle3Enable;
	public boolean onlineBattle4Enable;
	public boolean onlineBattle5Enable;
	public int onlineBattle1Point;
	public int onlineBattle2Point;
	public int onlineBattle3Point;
	public int onlineBattle4Point;
	public int onlineBattle5Point;
	public int onlineBattle6Point;
	public int onlineBattle7Point;
	public int onlineBattle8Point;
	public boolean onlineBoss1Enable;
	public boolean onlineBoss2Enable;
	public boolean onlineBoss3Enable;
	public boolean onlineBoss4Enable;
	public boolean onlineBoss5Enable;
	public boolean onlineBoss6Enable;
	public int afNew;

	/**
	 * Starts every flag false, every count zero and every string empty, so a freshly built object
	 * reads as all modes unavailable.
	 */
	public UI2UiData() {
		gunId = 0;
		kizuna = 0;
		afNew = 0;
		name = new String();
		gunName = new String();
		lv = new String();
		gold = new String();
		detailGold = new String();
		detailKizuna = new String();
		detailLv = new String();
		onlineBattle1Enable = false;
		onlineBattle2Enable = false;
		onlineBattle3Enable = false;
		onlineBattle4Enable = false;
		onlineBattle5Enable = false;
		onlineBattle1Point = 0;
		onlineBattle2Point = 0;
		onlineBattle3Point = 0;
		onlineBattle4Point = 0;
		onlineBattle5Point = 0;
		onlineBattle6Point = 0;
		onlineBattle7Point = 0;
		onlineBattle8Point = 0;
		onlineBoss1Enable = false;
		onlineBoss2Enable = false;
		onlineBoss3Enable = false;
		onlineBoss4Enable = false;
		onlineBoss5Enable = false;
		onlineBoss6Enable = false;
	}

	public int parseJson(String json) {
		if (json == null || json.isEmpty()) {
			return 1;
		}
		// Checked before parsing, and the substring can match anywhere in the text.
		if (json.contains("session_time_out")) {
			return 2;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);

			if (!jsonObj.isNull("gun_id")) {
				gunId = jsonObj.getInt("gun_id");
			}
			if (!jsonObj.isNull("kizuna")) {
				kizuna = jsonObj.getInt("kizuna");
			}
			if (!jsonObj.isNull("newaf")) {
				afNew = jsonObj.getInt("newaf");
			}
			if (!jsonObj.isNull("name")) {
				name = jsonObj.getString("name");
			}
			if (!jsonObj.isNull("gun_name")) {
				gunName = jsonObj.getString("gun_name");
			}
			if (!jsonObj.isNull("lv")) {
				lv = jsonObj.getString("lv");
			}
			if (!jsonObj.isNull("gold")) {
				gold = jsonObj.getString("gold");
			}
			if (!jsonObj.isNull("detail_gold")) {
				detailGold = jsonObj.getString("detail_gold");
			}
			if (!jsonObj.isNull("detail_kizuna")) {
				detailKizuna = jsonObj.getString("detail_kizuna");
			}
			if (!jsonObj.isNull("detail_lv")) {
				detailLv = jsonObj.getString("detail_lv");
			}
			// These two point values are read with the optional keys, unlike points 1 to 6 below,
			// which must be present.
			if (!jsonObj.isNull("online_battle7_point")) {
				onlineBattle7Point = jsonObj.getInt("online_battle7_point");
			}
			if (!jsonObj.isNull("online_battle8_point")) {
				onlineBattle8Point = jsonObj.getInt("online_battle8_point");
			}
			// An enable flag is true only when the value is exactly 1, so 0, 2 or any other
			// integer gives false. getInt throws if a key is missing or not numeric, which ends
			// the parse with 1.
			onlineBattle1Enable = (jsonObj.getInt("online_battle1_enable")==1);
			onlineBattle2Enable = (jsonObj.getInt("online_battle2_enable")==1);
			onlineBattle3Enable = (jsonObj.getInt("online_battle3_enable")==1);
			onlineBattle4Enable = (jsonObj.getInt("online_battle4_enable")==1);
			onlineBattle5Enable = (jsonObj.getInt("online_battle5_enable")==1);
			onlineBattle1Point = jsonObj.getInt("online_battle1_point");
			onlineBattle2Point = jsonObj.getInt("online_battle2_point");
			onlineBattle3Point = jsonObj.getInt("online_battle3_point");
			onlineBattle4Point = jsonObj.getInt("online_battle4_point");
			onlineBattle5Point = jsonObj.getInt("online_battle5_point");
			onlineBattle6Point = jsonObj.getInt("online_battle6_point");
			// The six boss flags are read from differently named keys and mapped in order onto
			// onlineBoss1Enable to onlineBoss6Enable. The last one reads online_gun_vs_enable.
			onlineBoss1Enable = (jsonObj.getInt("online_boss_real_enable")==1);
			onlineBoss2Enable = (jsonObj.getInt("online_boss_puzzle_enable")==1);
			onlineBoss3Enable = (jsonObj.getInt("online_boss_tactics_enable")==1);
			onlineBoss4Enable = (jsonObj.getInt("online_boss_clash_enable")==1);
			onlineBoss5Enable = (jsonObj.getInt("online_boss_action_enable")==1);
			onlineBoss6Enable = (jsonObj.getInt("online_gun_vs_enable")==1);

		} catch (JSONException e) {
			// Fields set before the failing key are not rolled back. If online_battle3_point is
			// missing, the optional fields, battle flags 1 to 5 and points 1 and 2 already hold
			// the new reply's values.
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

}
