/*
 * Plain holder of one player's per-battle score points and status flags.
 */
package jp.peldavio.puzzle;

class MvpPlayerData {

    public String name;
    public int userId;
    public int damagePoint;
    public int supportPoint;
    public int itemPoint;
    public boolean dead;
    public boolean cpu;

}
