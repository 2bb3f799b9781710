/*
 * Parses a JSON reply into session, link, permission flag and alarm fields. Only keys that are
 * present and non-null update their fields, and it returns 0, 1 or 2 like the other parsers in
 * this package.
 */
package jp.peldavio.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UI2UserData {
	public int customerId;
	public int gunId;
	public int navCharId;
	public String sessionId;
	public String fcId;
	public String charId;
	public String newVersion;
	public String buyUrl;
	public String teikiUrl;
	public boolean playEnable;
	public boolean kankinEnable;
	public int alarmHour;
	public int alarmMinutes;
	public String alarmMessage;

	/**
	 * Unlike UI1UserData, charId and newVersion start empty rather than at fixed values. navCharId
	 * starts at 1 and the alarm at 12:00.
	 */
	public UI2UserData() {
		customerId = 0;
		gunId = 0;
		navCharId = 1;
		alarmHour = 12;
		alarmMinutes = 0;
		alarmMessage = new String();
		sessionId = new String();
		fcId = new String();
		charId = new String();
		newVersion = new String();
		buyUrl = new String();
		teikiUrl = new String();
		playEnable = false;
		kankinEnable = false;
	}

	public int parseJson(String json) {
		if (json == null || json.isEmpty()) {
			return 1;
		}
		// A raw substring test before parsing: any occurrence of the marker returns 2 without
		// touching fields.
		if (json.contains("session_time_out")) {
			return 2;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (!jsonObj.isNull("customer_id")) {
				customerId = jsonObj.getInt("customer_id");
			}
			if (!jsonObj.isNull("gun_id")) {
				gunId = jsonObj.getInt("gun_id");
			}
			if (!jsonObj.isNull("nav_char")) {
				navCharId = jsonObj.getInt("nav_char");
			}
			if (!jsonObj.isNull("PHPSESSID")) {
				sessionId = jsonObj.getString("PHPSESSID");
			}
			if (!jsonObj.isNull("fcid")) {
				fcId = jsonObj.getString("fcid");
			}
			if (!jsonObj.isNull("char_num")) {
				charId = jsonObj.getString("char_num");
			}
			if (!jsonObj.isNull("version")) {
				newVersion = jsonObj.getString("version");
			}
			if (!jsonObj.isNull("buy_url")) {
				buyUrl = jsonObj.getString("buy_url");
			}
			if (!jsonObj.isNull("teiki_url")) {
				teikiUrl = jsonObj.getString("teiki_url");
			}
			// The two permission flags become true only for the value 1. An absent or null key
			// leaves the previous flag, which is false after construction.
			if (!jsonObj.isNull("play_enable")) {
				playEnable = (jsonObj.getInt("play_enable")==1);
			}
			if (!jsonObj.isNull("kankin_enable")) {
				kankinEnable = (jsonObj.getInt("kankin_enable")==1);
			}
			if (!jsonObj.isNull("alarm_message")) {
				alarmMessage = jsonObj.getString("alarm_message");
			}
			if (!jsonObj.isNull("alarm_hour")) {
				alarmHour = jsonObj.getInt("alarm_hour");
			}
			if (!jsonObj.isNull("alarm_minutes")) {
				alarmMinutes = jsonObj.getInt("alarm_minutes");
			}

		} catch (JSONException e) {
			// Returns 1 for malformed JSON or a wrongly typed value. Fields read before the
			// failure stay updated.
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

}
