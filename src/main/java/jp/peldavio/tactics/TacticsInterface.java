/*
 * Host callbacks for string lookup, id lookup and result reporting.
 */
package jp.peldavio.tactics;

public interface TacticsInterface {
    String getString(String key);
    int getId(String name, String type);
    void sendResult(int type, int point);
}
