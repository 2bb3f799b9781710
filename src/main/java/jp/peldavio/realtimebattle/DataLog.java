/*
 * Accumulates log lines in parallel lists: each add appends the text and its color, white when
 * none is given, so arrText and arrColor keep the same length and indices.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DataLog {
	List<String> arrText = new ArrayList<String>();
	List<Integer> arrColor = new ArrayList<Integer>();
	List<PointF> pos = new ArrayList<PointF>();
	boolean lineFlag;
	private final static int WHITE = Color.rgb(255, 255, 255);
	public void add(String str) {
		arrText.add(str);
		arrColor.add(WHITE);
	}
	public void add(String str, int color) {
		arrText.add(str);
		arrColor.add(color);
	}
}
