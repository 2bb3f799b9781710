/*
 * Holds the map and rule state for one tactics battle on top of the shared battle data, and fills
 * the map grids from a JSON string. The constructor sizes object and move from the current col and
 * row (9 by 11 by default), and parseJson bounds every write by those same fields. remove clears
 * any effect images and nulls the arrays, so no other member should be used after it.
 */
package jp.peldavio.tactics;

import android.widget.ImageView;

import jp.peldavio.online.BattleSystemData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TacticsSystemData extends BattleSystemData {
	public boolean canSkill = false;							// スキル禁止フラグ
	public boolean canPotion = false;							// ポーション禁止フラグ
	public boolean canAction = false;							// アクション禁止フラグ
	public int targetPlayer = 0; 								// 攻略対象
	public int targetEnemy = 4;									// ドロップ出現エネミー
	public int col = 9;											// マップ列数
	public int row = 11;										// マップ行数
	public int cellWidth = 0;
	public int specialType = 0;									// スペシャル種別
	public int limitTime = 0;									// 制限時間
	/**
	 * Per cell, 0 means empty; any other value is a 1-based slot into objects, and that slot holds
	 * the object's type.
	 */
	public int[][] object;										// マップ情報
	public int[][] move;										// 移動情報
	public int[] lineY;											// 移動線のポイント情報
	public boolean[] special;
	public String[][] specialPositions;
	public String mapImage = "";								// マップ画像
	public long[] chainTimes = new long[8];						// 攻撃時のチェイン用
	public int[] objects = new int[20];							// マップ情報：DB用
	public ImageView[] imageViews;								// エフェクト
	public boolean fog = false;
	public boolean fire = false;
	public boolean sword = false;
	public boolean light = false;
	public boolean position = false;
	public int fireX = 0;
	public int fireY = 0;
	public int sword1X = 0;
	public int sword2X = 0;

	public TacticsSystemData() {
		// The grids are sized once, here; changing col or row later does not resize them.
		object = new int[col][row];
		move = new int[col][row];
		lineY = new int[3];
		special = new boolean[2];
		specialPositions = new String[2][4];
		imageViews = new ImageView[20];
	}
	public void remove() {
		for(int i = 0; i < 20; i++) {
			if(imageViews[i] != null) {
				// Detaches the drawables from each view before the array reference is dropped.
				imageViews[i].setImageDrawable(null);
				imageViews[i].setBackground(null);
			}
		}
		specialPositions = null;
		chainTimes = null;
		imageViews = null;
		objects = null;
		object = null;
		lineY = null;
		move = null;
	}
	/**
	 *  敵データをJSONからの変換
	 */
	public int parseJson(String json) {
		// Return codes: 1 for null input, 2 for malformed JSON, 0 for success.
		if(json == null) return 1;
		try {
			JSONObject jsonObject = new JSONObject(json);

			// マップ情報
			if(!jsonObject.isNull("map_image")) {
				mapImage = jsonObject.getString("map_image");
			}

			// オブジェクト
			if(!jsonObject.isNull("object")) {
				JSONArray objectArray = jsonObject.getJSONArray("object");
				int arraySize = objectArray.length();

				for(int i = 0; i < arraySize; i++) {
					JSONObject data = objectArray.getJSONObject(i);

					int type = data.getInt("type");
					int x = data.getInt("x");
					int y = data.getInt("y");
					// An entry outside the grid is skipped but still uses up its position i, so
					// slot numbers always follow the array position.
					if(x < 0 || y < 0 || x >= col || y >= row) continue;
					// Slot 0 is reserved for "empty", so with 20 slots only the entries at
					// positions 0 to 18 fit; position 19 ends the loop.
					if(i + 1 >= objects.length) break;
					objects[i + 1] = type;
					// Example: the third entry (i = 2) with type 7 at x = 4, y = 1 gives
					// objects[3] = 7 and object[4][1] = 3.
					object[x][y] = i + 1;						// 番号+1の値を格納
				}
			}

			// 移動
			if(!jsonObject.isNull("move")) {
				JSONArray objectArray = jsonObject.getJSONArray("move");
				int arraySize = objectArray.length();

				// The move array is flat and row-major. With col = 9, element 10 lands at x = 1, y
				// = 1.
				int x = 0;
				int y = 0;

				for(int i = 0; i < arraySize; i++) {
					// Elements beyond col times row (99 by default) are ignored.
					if(y >= row) break;
					int move = objectArray.getInt(i);

					this.move[x][y] = move;

					x++;
					if(x == col) {
						x = 0;
						y++;
					}
				}
			}
		} catch(JSONException e) {
			// Anything already written before the failing element stays in the grids.
			e.printStackTrace();
			return 2;
		}
		return 0;
	}
}
