/*
 * Fills a set of public account and notice fields from a JSON reply. The constructor sets
 * defaults. parseJson then overwrites only the fields whose keys are present and not null, so a
 * value missing from one reply keeps whatever the constructor or an earlier call left there.
 * parseJson returns 0 on success, 1 for null, empty or unparsable input, and 2 when the reply
 * carries the session timeout marker.
 */
package jp.peldavio.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UI1UserData {
	public int customerId;
	public int gunId;
	public String sessionId;
	public String charId;
	public String fcId;
	public String newVersion;
	public String buyUrl;
	public String teikiUrl;
	public String newInfo2;
	public String newMail2;
	public String newDengon;
	public String newGacha;
	public String newBattle;
	public String newGuild;
	public int newInfo;
	public int newMail;
	public String newPresent;
	public String newOuen;
	public String newSugoroku;
	public int alarmHour;
	public int alarmMinutes;
	public String alarmMessage;
	public int navCharId;
	public int afNew;

	/**
	 * Gives every field a non-null value so callers can read the strings before any parse.
	 * navCharId starts at 1, the alarm at 12:00 and charId at "1-1".
	 */
	public UI1UserData() {
		customerId = 0;
		gunId = 0;
		navCharId = 1;
		newInfo = 0;
		newMail = 0;
		afNew = 0;
		alarmHour = 12;
		alarmMinutes = 0;
		alarmMessage = new String();

		newVersion = new String("4.9.0");
		sessionId = new String();
		charId = new String("1-1");
		fcId = new String();
		buyUrl = new String();
		teikiUrl = new String();
		newInfo2 = new String();
		newDengon = new String();
		newMail2 = new String();
		newGacha = new String();
		newBattle = new String();
		newGuild = new String();
		newPresent = new String();
		newOuen = new String();
		newSugoroku = new String();
	}

	public int parseJson(String json) {
		if (json == null || json.isEmpty()) {
			return 1;
		}
		// The timeout check is a plain substring test on the raw text before parsing, so the
		// marker appearing anywhere, even inside a value, yields 2 and no field changes.
		if (json.contains("session_time_out")) {
			return 2;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);

			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves the field unchanged.
			if (!jsonObj.isNull("customer_id")) {
				customerId = jsonObj.getInt("customer_id");
			}
			if (!jsonObj.isNull("gun_id")) {
				gunId = jsonObj.getInt("gun_id");
			}
			if (!jsonObj.isNull("nav_char")) {
				navCharId = jsonObj.getInt("nav_char");
			}
			if (!jsonObj.isNull("new_info")) {
				newInfo = jsonObj.getInt("new_info");
			}
			if (!jsonObj.isNull("new_mail")) {
				newMail = jsonObj.getInt("new_mail");
			}
			if (!jsonObj.isNull("newaf")) {
				afNew = jsonObj.getInt("newaf");
			}
			if (!jsonObj.isNull("version")) {
				newVersion = jsonObj.getString("version");
			}
			if (!jsonObj.isNull("PHPSESSID")) {
				sessionId = jsonObj.getString("PHPSESSID");
			}
			if (!jsonObj.isNull("char_num")) {
				charId = jsonObj.getString("char_num");
			}
			if (!jsonObj.isNull("fcid")) {
				fcId = jsonObj.getString("fcid");
			}
			if (!jsonObj.isNull("buy_url")) {
				buyUrl = jsonObj.getString("buy_url");
			}
			if (!jsonObj.isNull("teiki_url")) {
				teikiUrl = jsonObj.getString("teiki_url");
			}
			if (!jsonObj.isNull("new_info2")) {
				newInfo2 = jsonObj.getString("new_info2");
			}
			if (!jsonObj.isNull("new_dengon")) {
				newDengon = jsonObj.getString("new_dengon");
			}
			if (!jsonObj.isNull("new_mail2")) {
				newMail2 = jsonObj.getString("new_mail2");
			}
			if (!jsonObj.isNull("new_gacha")) {
				newGacha = jsonObj.getString("new_gacha");
			}
			if (!jsonObj.isNull("new_battle")) {
				newBattle = jsonObj.getString("new_battle");
			}
			if (!jsonObj.isNull("new_gild")) {
				newGuild = jsonObj.getString("new_gild");
			}
			if (!jsonObj.isNull("new_present")) {
				newPresent = jsonObj.getString("new_present");
			}
			if (!jsonObj.isNull("new_ouen")) {
				newOuen = jsonObj.getString("new_ouen");
			}
			if (!jsonObj.isNull("new_sugoroku")) {
				newSugoroku = jsonObj.getString("new_sugoroku");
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
			// A key holding a value of the wrong type also lands here. Fields assigned before the
			// failing key keep their new values, so the object may be partly updated when 1 is
			// returned.
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

}
