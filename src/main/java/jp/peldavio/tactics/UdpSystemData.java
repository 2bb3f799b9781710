/*
 * Holds a shared command string, a command counter and a sparse int map of received commands.
 */
package jp.peldavio.tactics;

import android.util.SparseIntArray;

class UdpSystemData {
	public String command = "999";

	int commandNo = 0;

	SparseIntArray recvCommand = new SparseIntArray();
}
