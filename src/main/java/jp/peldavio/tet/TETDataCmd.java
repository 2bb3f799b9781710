/*
 * Holds one command: its kind, the user index and the targets. A single target goes in targetIdx,
 * and a set of targets goes in targetIdxList. Two static helpers pack a list of one-digit targets
 * into one int with a leading 9 and unpack it again.
 */
package jp.peldavio.tet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** コマンドデータ */
public class TETDataCmd {

	public int kind;
	public int userIdx;
	//情報のたくさんある奴用
	public ArrayList<Integer> targetIdxList;
	//1つに決まった奴用
	public int targetIdx;


	
	
	///** 逆変換 必要なときのみcall ***/
	public static ArrayList<Integer> getTargetIdxList(	int _idx){
		//getMultiTargetIdx の逆を行う(下の桁から取り出し、9は除く)
		int i;
		ArrayList<Integer> tmp = new ArrayList<Integer>();
		while(_idx > 0){
			// Takes the lowest decimal digit. For example, 931 yields 1, then 3, and the 9 is
			// skipped, giving [1,3]. Every digit equal to 9 is dropped, not only the leading one.
			i = _idx -((_idx/10)*10);
			if(i != 9) tmp.add(i);
			_idx = _idx /10;
		}
		return tmp;
	}
	
	
	
	/**-----------------------------  idx合成----------------------------- */
	/** 対象idxを先頭9付きの1つのintにまとめる(リストは逆順に並べ替えられる) */
	public static int getMultiTargetIdx(ArrayList<Integer> arr){

		// Reverses the caller's list in place. For example, [1,3] becomes [3,1], which builds
		// "931" and returns 931.
		Collections.reverse(arr);
		StringBuilder sb = new StringBuilder();
		sb.append( String.valueOf(9) );

		for(int target:arr){
			if( target == -1 ) continue;
			sb.append( String.valueOf(target) );
		}

		int t = Integer.parseInt( sb.toString() );
		// 有効な対象が一つもないときは、-1を返す
		return t >= 10 ? t:-1;
	}
	
}
