/*
 * Holds one system slot's latest command, sequence number, and delivered command numbers.
 */
package jp.peldavio.puzzle;

import android.util.SparseIntArray;

class UdpSystemData{
    public String	command = "999";
    int commandNo = 0;

    SparseIntArray recvCommand;


    UdpSystemData(){
        recvCommand = new SparseIntArray();
    }
}
