/*
 * Per-player tally of damage, support and item points, with CPU and dead flags.
 */
package jp.peldavio.tactics;

class MvpPlayerData {
    public String name;
    public int userId;
    public boolean cpu;
    public int damagePoint = 0;
    public int supportPoint = 0;
    public int itemPoint = 0;
    public boolean dead = false;
}
