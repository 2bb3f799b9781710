/*
 * Parses an already-fetched JSON string into a title, top image, body text and back URL. It
 * returns 0 on success, 1 for null or malformed input, and 2 when the text contains
 * session_time_out.
 */
package jp.peldavio.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewData {

	public String title = "";
	public String topImage = "";
	// 本文;
	public String contents = "";
	public String backUrl = "";

	public int parseJson(String json){
		if(json == null){
			return 1;
		}else if(json.contains("session_time_out")){
			return 2;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);

			this.title = jsonObject.getString("title");
			this.topImage = jsonObject.getString("top_image");
			this.contents = jsonObject.getString("contents");
			this.backUrl = jsonObject.getString("back_url");

			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
