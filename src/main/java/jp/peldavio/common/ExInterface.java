package jp.peldavio.common;

import android.app.Activity;
import android.content.Context;

/**
 * Implemented by a screen; the meaning of each executeAsync id is defined by the implementer.
 */
public interface ExInterface {
	
	// 実装側の Activity インスタンス
	Activity getActivity();
	
	// 実装側の Context
	Context getContext();
	
	// 非同期処理の実行
	void executeAsync(int id, Object obj);
}
