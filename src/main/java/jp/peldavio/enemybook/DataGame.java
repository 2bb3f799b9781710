/*
 * Groups an index with seven StringBuilder buffers and a SparseArray mapping integer keys to
 * strings.
 */
package jp.peldavio.enemybook;

import android.util.SparseArray;

public class DataGame {
	int idx;
	StringBuilder killNumData;
	StringBuilder killDifficultyData;
	StringBuilder maxDifficultyData;
	StringBuilder mitaFlagData;
	StringBuilder battleNumData;
	StringBuilder statusData;
	StringBuilder atkPatternData;
	SparseArray<String> atkName;
}
