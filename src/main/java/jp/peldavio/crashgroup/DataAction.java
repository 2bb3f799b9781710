package jp.peldavio.crashgroup;

class DataAction{
		//打撃
		int count;//終了判定用

		int kind;//種類
		int targetIdx;//狙いのユニット番号
		boolean isEnd;//終了フラグ

		 /**
		  * The target is set to the acting unit's own idx.
		  */
		 void setupMainAction(int kind, DataUnit myData){
			this.kind = kind;
			this.targetIdx = myData.idx;
		}
	}
