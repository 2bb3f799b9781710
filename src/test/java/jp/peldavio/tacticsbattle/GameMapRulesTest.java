/*
 * Feeds GameMap.rewriteJsonStrMap a small map of 11 rows and 9 columns and checks what it keeps,
 * drops and adds. It then checks that a map without its size falls back to
 * GameMap.createFixedMapData.
 */
package jp.peldavio.tacticsbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's map for a 1-vs-1 battle: random bombs and pitfalls added to the server's map. */
@RunWith(RobolectricTestRunner.class)
public class GameMapRulesTest {

    @Test
    public void hostAddsOneToFiveBombsAndPitfallsOnTheBoard() throws Exception {
        String map = "{\"rows\":11,\"cols\":9,\"jump\":[1],\"object\":[{\"type\":6,\"x\":4,\"y\":8}],\"move\":[]}";
        // The added objects are random, so twenty runs give the bounds, order and count checks
        // several chances to fail.
        for (int run = 0; run < 20; run++) {
            JSONObject out = new JSONObject(GameMap.rewriteJsonStrMap(map));
            assertFalse("jump is dropped", out.has("jump"));
            JSONArray obj = out.getJSONArray("object");
            // The map's own object, of type 6, stays at index 0, so every entry after it was added
            // by the rewrite.
            assertEquals(6, obj.getJSONObject(0).getInt("type"));
            int bombs = 0;
            int pits = 0;
            for (int i = 1; i < obj.length(); i++) {
                JSONObject o = obj.getJSONObject(i);
                // x must fall within the 9 columns and y within the 11 rows.
                assertTrue(o.getInt("x") >= 0 && o.getInt("x") < 9 && o.getInt("y") >= 0 && o.getInt("y") < 11);
                if (o.getInt("type") == 2) {
                    // Any bomb found after a pitfall fails here, so all type 2 entries must come
                    // before the type 3 ones.
                    assertEquals("bombs come first", 0, pits);
                    bombs++;
                } else {
                    assertEquals(3, o.getInt("type"));
                    pits++;
                }
            }
            assertTrue(bombs >= 1 && bombs <= 5 && pits >= 1 && pits <= 5);
        }
        // a map without its size is replaced by the built-in one
        assertEquals(GameMap.createFixedMapData(), GameMap.rewriteJsonStrMap("{\"object\":[]}"));
    }
}
