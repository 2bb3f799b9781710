/*
 * Holds one enemy's synced command, its number, HP and the command numbers already seen.
 */
package jp.peldavio.tactics;

import android.util.SparseIntArray;

class UdpEnemyData {
	public String command = "999";
	int commandNo = 0;
	public int hp = 0;
	SparseIntArray recvCommand = new SparseIntArray();
}
