/*
 * Callbacks that puzzle helpers call on their host; PuzzleItem hands the server's item-use reply
 * back through recvDataItem.
 */
package jp.peldavio.puzzle;

public interface PuzzleInterface {
	
	public int getEnemyDamage(int ele,int str,int flag);
	public void resetCombo();
	public String getString(String key);
	public void deleteDrops(int target, int shift, int combo);
	public void recvDataItem(String response);
	public void sendResult(int result, int point);
	public void startSeIf(int id,float volume);
	public int getId(String name, String type);

}
