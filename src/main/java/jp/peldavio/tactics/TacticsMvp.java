/*
 * Picks MVP categories among four players and builds the end-of-battle summary and score.
 * setPlayerData must supply the array first; setMvp then fills tdId, spId and uiId with
 * comma-separated user ids, and getDialogMessage reads those plus fiId, which this class leaves to
 * callers. The dialog step maps each id back to a slot through indexMap, awards bonus points when
 * slot 0 is named, reports the total through sendResult and returns the text. remove() clears the
 * array, so neither method may run after it.
 */
package jp.peldavio.tactics;

import android.util.SparseIntArray;

class TacticsMvp {
    private TacticsInterface tif;

    /**
     * Both methods read entries 0 to 3, so the array needs four non-null entries.
     */
    private MvpPlayerData[] playerData = new MvpPlayerData[4];
    /**
     * Comma-separated user id lists, one per category.
     */
    public String fiId = "";
    public String tdId = "";
    public String spId = "";
    public String uiId = "";

    TacticsMvp(TacticsInterface tif) {
        this.tif = tif;
    }
    public void remove() {
        tif = null;
        playerData[0] = null;
        playerData[1] = null;
        playerData[2] = null;
        playerData[3] = null;
        playerData = null;
    }

    public void setPlayerData(MvpPlayerData[] playerData) {
        this.playerData = playerData;
    }

    // 生存者の中から、ダメージ・サポート・アイテムのＭＶＰのユーザーＩＤを集める
    void setMvp() {
        int tdMax = 0, spTotal = 0, spMax = 0, uiTotal = 0, uiMax = 0;
        StringBuilder mvpUser1 = new StringBuilder(128);
        StringBuilder mvpUser2 = new StringBuilder(128);
        StringBuilder mvpUser3 = new StringBuilder(128);
        // Dead players are skipped in every category.
        for (int index = 0; index < 4; index++) {
            if (playerData[index].dead) {
                continue;
            }
            int userId = playerData[index].userId;
            int dp = playerData[index].damagePoint;
            int sp = playerData[index].supportPoint;
            int ip = playerData[index].itemPoint;

            // The highest damage wins and equal values are appended with a comma: damage 30, 50,
            // 50 for ids 11, 12, 13 gives "12,13".
            if (dp >= tdMax) {
                if (dp > tdMax) {
                    mvpUser1.setLength(0);
                    mvpUser1.append(userId);
                    tdMax = dp;
                } else {
                    mvpUser1.append(",");
                    mvpUser1.append(userId);
                }
            }
            // Support and item count only positive points, and item points from cpu players are
            // ignored.
            if (sp > 0) {
                spTotal += sp;
                if (sp > spMax) {
                    mvpUser2.setLength(0);
                    mvpUser2.append(userId);
                    spMax = sp;
                } else if (sp == spMax) {
                    mvpUser2.append(",");
                    mvpUser2.append(userId);
                }
            }
            if (ip > 0 && !playerData[index].cpu) {
                uiTotal += ip;
                if (ip > uiMax) {
                    mvpUser3.setLength(0);
                    mvpUser3.append(userId);
                    uiMax = ip;
                } else if (ip == uiMax) {
                    mvpUser3.append(",");
                    mvpUser3.append(userId);
                }
            }
        }
        // With no points in a category the list becomes "0", which getDialogMessage shows as no
        // winner.
        if (spTotal == 0) {
            mvpUser2.append(0);      // 該当者なし
        }
        if (uiTotal == 0) {
            mvpUser3.append(0);      // 該当者なし
        }
        tdId = mvpUser1.toString();
        spId = mvpUser2.toString();
        uiId = mvpUser3.toString();
    }

    String getDialogMessage(SparseIntArray indexMap, int basePoint, boolean boss) {
        int alive = 0;
        // Only all four players alive earns the survival bonus.
        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead) {
                continue;
            }
            // 生存者カウント
            alive++;
        }
        // Splitting "" yields one empty element, which each loop below turns into MVP_NONE.
        String[] mf = fiId.split(",", -1);     // finish
        String[] md = tdId.split(",", -1);     // damage
        String[] ms = spId.split(",", -1);     // support
        String[] mu = uiId.split(",", -1);     // item
        int mfLen = mf.length, mdLen = md.length, msLen = ms.length, muLen = mu.length;

        int point = 0;
        StringBuilder message3 = new StringBuilder(128);
        StringBuilder message4 = new StringBuilder(128);
        StringBuilder message5 = new StringBuilder(128);
        StringBuilder message6 = new StringBuilder(128);

        // 基礎点計算
        double itemPoint = basePoint;
        // itemHalf is a tenth of basePoint rounded up: basePoint 95 gives 9.5 → 10, and the
        // survival bonus doubles that to 20.
        itemPoint *= 0.1;
        int itemHalf = (int) Math.ceil(itemPoint);
        int surBonus = 0;
        if (alive == 4) {
            surBonus = itemHalf * 2;
        }
        // Slot 0 is the one whose item points join the total and whose appearance in a list earns
        // points.
        int itemItemPoint = playerData[0].itemPoint;
        final String MVP_NONE = tif.getString("mvp_none");
        final String MVP_SPACE = tif.getString("mvp_space");
        final boolean mvpFinish = boss;
        // １
        if (mvpFinish) {
            for (int i = 0; i < mfLen; i++) {
                // For finish, an entry of "1" is shown as no winner, like an empty list.
                if (mf[i].isEmpty() || mf[i].equals("1")) {
                    message3.append(MVP_NONE);
                    break;
                } else {
                    // indexMap turns a user id back into a player slot.
                    final int fIndex = indexMap.get(Integer.parseInt(mf[i]));
                    String name = playerData[fIndex].name;
                    if (i == 0){    // 1人目
                        message3.append(name);
                    } else {
                        message3.append(MVP_SPACE);
                        message3.append(name);
                    }
                    // Finish, damage and support each add itemHalf when slot 0 is named.
                    if (fIndex == 0) {      // 1Pが該当
                        point += itemHalf;
                    }
                }
            }
        }
        // ２
        for (int i = 0; i< mdLen; i++) {
            if (md[i].isEmpty()) {
                message4.append(MVP_NONE);
                break;
            } else {
                final int index = indexMap.get(Integer.parseInt(md[i]));
                String name = playerData[index].name;
                if (i == 0) {   // 一人目
                    message4.append(name);
                } else {
                    message4.append(MVP_SPACE);
                    message4.append(name);
                }
                if (index == 0) {      // 1Pが該当
                    point += itemHalf;
                }
            }
        }
        // ３
        for (int i = 0; i < msLen; i++) {
            if (ms[i].isEmpty()) {
                message5.append(MVP_NONE);
                break;
            } else {
                int id = Integer.parseInt(ms[i]);
                // Id 0 is the placeholder setMvp writes when nobody earned support points.
                if (id == 0) {
                    message5.append(MVP_NONE);
                    break;
                }
                final int index = indexMap.get(id);
                String name = playerData[index].name;
                if (i == 0) {   // 一人目
                    message5.append(name);
                } else {
                    message5.append(MVP_SPACE);
                    message5.append(name);
                }
                if (index == 0) {      // 1Pが該当
                    point += itemHalf;
                }
            }
        }
        // ４
        for (int i = 0; i < muLen; i++) {
            if (mu[i].isEmpty()) {
                message6.append(MVP_NONE);
                break;
            } else {
                int id = Integer.parseInt(mu[i]);
                if (id == 0) {
                    message6.append(MVP_NONE);
                    break;
                }
                final int index = indexMap.get(id);
                String name = playerData[index].name;
                if (i == 0) {   // 一人目
                    message6.append(name);
                } else {
                    message6.append(MVP_SPACE);
                    message6.append(name);
                }
                if (index == 0) {      // 1Pが該当
                    // Item MVP for slot 0 adds (basePoint + item points) × item points / 100,
                    // rounded up: basePoint 98 and 7 item points give 105 × 0.07 = 7.35 → 8.
                    double d = (basePoint + itemItemPoint) * 0.01 * itemItemPoint;
                    d = Math.ceil(d);
                    point += (int)d;
                }
            }
        }
        // 1Pが倒れていればボーナスなし
        int bonus = 0;
        // If slot 0 is dead, basePoint becomes 10 and bonus stays 0; the survival bonus is already
        // 0 because alive is below 4, while item points still count.
        if (playerData[0].dead) {
            basePoint = 10;
        } else {
            bonus = point;
        }
        // Example: basePoint 95, 5 item points, slot 0 only in the damage list, all alive: 95 + 10
        // + 20 + 5 = 130.
        int sum = basePoint + bonus + surBonus + itemItemPoint;
        // The total is reported with result type 1 before the text is built.
        tif.sendResult(1, sum);
        StringBuilder message1 = new StringBuilder(128);
        // The finish line appears only when boss is true; the other three categories always
        // appear.
        if (mvpFinish) {
            message1.append(tif.getString("mvp_finish"));
            message1.append(message3.toString());
            message1.append("\n\n");
        }
        message1.append(tif.getString("mvp_damage"));
        message1.append(message4.toString());
        message1.append("\n\n");
        message1.append(tif.getString("mvp_support"));
        message1.append(message5.toString());
        message1.append("\n\n");
        message1.append(tif.getString("mvp_item"));
        message1.append(message6.toString());
        message1.append("\n\n");
        message1.append("-------------------------------\n\n");
        message1.append(tif.getString("mvp_base"));
        message1.append(basePoint);
        message1.append("\n");
        message1.append(tif.getString("mvp_item_point"));
        message1.append(itemItemPoint);
        message1.append("\n");
        message1.append(tif.getString("mvp_bonus"));
        message1.append(bonus);
        message1.append("\n");
        message1.append(tif.getString("mvp_survival"));
        message1.append(surBonus);
        message1.append("\n\n");
        message1.append(tif.getString("mvp_total"));
        message1.append(sum);
        return message1.toString();
    }
}
