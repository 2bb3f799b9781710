/*
 * Holds one enemy's latest command, its sequence number, hp, and command numbers already
 * delivered.
 */
package jp.peldavio.puzzle;

import android.util.SparseIntArray;

class UdpEnemyData{
    public String	command = "999";
    int commandNo = 0;
    public int hp = 0;
    SparseIntArray recvCommand;

    UdpEnemyData(){
        recvCommand = new SparseIntArray();
    }
}
