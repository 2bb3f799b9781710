/*
 * Callback that receives a numeric message id and a payload.
 */
package jp.peldavio.common;

public interface LiteInterface {
	void executeAsync(int msg_id, Object obj);
}
