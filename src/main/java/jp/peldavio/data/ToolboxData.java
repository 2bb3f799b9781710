/*
 * Loads an inventory listing into twenty-seven string fields from a JSON endpoint. loadJson
 * fetches the URL and returns 1 for a null body and 2 when the raw text contains session_time_out.
 * It then reads each key with getString and returns 0; a JSONException from a missing key is
 * printed and yields 1. No value is decoded, so each field holds the text exactly as the server
 * sent it.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxData{
	public String seed = "";
	public String killer = "";
	public String etcBasic = "";
	public String water = "";
	public String treeNuts = "";

	public String keyItem = "";
	public String emblem = "";
	public String kingItem = "";
	public String collection = "";
	public String limitedCollection = "";

	public String ticket = "";
	public String medal = "";
	public String food = "";
	public String premium = "";
	public String etcShouhi = "";

	/**
	 * Each W/S pair maps to keys ending in _w and _s; for example, royaleW comes from royale_w and
	 * royaleS from royale_s.
	 */
	public String royaleW = "";
	public String royaleS = "";
	public String gunBossW = "";
	public String gunBossS = "";
	public String nakamaW = "";
	public String nakamaS = "";

	public String presentW = "";
	public String presentS = "";
	public String limitedPresentW = "";
	public String limitedPresentS = "";
	public String specialPresent = "";
	public String onlineBattle = "";

	/**
	 * Keys are read in declaration order. A missing key stops the load there and the method
	 * returns 1, leaving earlier fields updated and later ones holding their previous values.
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

			this.seed = jsonObject.getString("seed");
			this.killer = jsonObject.getString("killer");
			this.etcBasic = jsonObject.getString("etc_basic");
			this.water = jsonObject.getString("water");
			this.treeNuts = jsonObject.getString("tree_nuts");

			this.keyItem = jsonObject.getString("key_item");
			this.emblem = jsonObject.getString("emblem");
			this.kingItem = jsonObject.getString("king_item");
			this.collection = jsonObject.getString("collection");
			this.limitedCollection = jsonObject.getString("limited_collection");

			this.ticket = jsonObject.getString("ticket");
			this.medal = jsonObject.getString("medal");
			this.food = jsonObject.getString("food");
			this.premium = jsonObject.getString("premium");
			this.etcShouhi = jsonObject.getString("etc_shouhi");

			this.royaleW = jsonObject.getString("royale_w");
			this.royaleS = jsonObject.getString("royale_s");
			this.gunBossW = jsonObject.getString("gun_boss_w");
			this.gunBossS = jsonObject.getString("gun_boss_s");
			this.nakamaW = jsonObject.getString("nakama_w");
			this.nakamaS = jsonObject.getString("nakama_s");

			this.presentW = jsonObject.getString("present_w");
			this.presentS = jsonObject.getString("present_s");
			this.limitedPresentW = jsonObject.getString("limited_present_w");
			this.limitedPresentS = jsonObject.getString("limited_present_s");
			this.specialPresent = jsonObject.getString("special_present");
			this.onlineBattle = jsonObject.getString("online_battle");

			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
