/*
 * Unit state for the tactics battle on top of BattlePlayerData: skill gauge, cannon flag, board
 * position, facing and a sixteen-frame sprite set. setDirection chooses the first frame of a
 * four-frame block for each facing, and the damage setters derive damageMin and damageMax from
 * hpMax, so hpMax must be set before calling them.
 */
package jp.peldavio.tactics;

import android.graphics.Bitmap;

import jp.peldavio.online.BattlePlayerData;

public class TacticsPlayerData extends BattlePlayerData {
    public boolean special = false;
    public boolean cannon = false;
    public boolean[] chains = new boolean[8];
    public int sp = 0;
    public int spMax = 20000;
    public int x = 0;
    public int y = 0;
    public int direction = 180;
    public int imageStart = 0;
    public int imageIndex = 0;
    public long spTime = 0L;

    public TacticsPlayerData() {
        super();
        apMax = 4000;
        bitmaps = new Bitmap[16];
    }

    @Override
    public void remove() {
        super.remove();
        chains = null;
    }

    // ダメージ発生上限値（ボスは5%~40%）
    public void setDamageLimitBoss(int atk) {
        // Boss maximum is atk percent of hpMax capped at 40%, minimum 5% but at least 2: hpMax
        // 1000 and atk 60 give a maximum of 400 and a minimum of 50.
        if (atk > 40) {
            atk = 40;
        }
        float hm = hpMax / 100f;
        damageMax = (int)(atk * hm);
        damageMin = (int)(5 * hm);
        if (damageMin < 2) {
            damageMin = 2;
        }
    }

    // ダメージ発生上限値（一般兵）
    public void setDamageLimitCorps(int atk) {
        // Corps maximum is (atk/5 + 10)% of hpMax with no cap, minimum 10% but at least 1: hpMax
        // 500 and atk 50 give a maximum of 100 and a minimum of 50.
        float hm = hpMax / 100f;
        damageMax = (int)((atk / 5f + 10) * hm);
        damageMin = (int)(10 * hm);
        if (damageMin == 0) {
            damageMin = 1;
        }
    }

    public void setApMax(int agi) {
        // agi 25 gives agc 2, so apMax is (10 − 2 + 35) × 100 = 4300.
        int agc = Math.round(agi / 10);
        apMax = (10 - agc + 35) * 100;
    }

    public void setBitmaps(Bitmap bitmap) {
        // Cuts the sheet into square tiles one third of its width wide, three per row, stopping
        // after 16 tiles, the last being the first tile of the sixth row; a tile that hits
        // OutOfMemoryError stays null.
        int width = bitmap.getWidth();
        width /= 3f;
        int count = 0;
        for (int y = 0; y < 6; y++) {
            int yp = y * width;
            for (int x = 0; x < 3; x++) {
                int xp = x * width;
                try {
                    bitmaps[count] = Bitmap.createBitmap(bitmap, xp, yp, width, width, null, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                count++;
                if (count == 16) {
                    break;
                }
            }
        }
    }

    public void setDirection(int angle) {
        // Each facing owns a block of four frames: 180 from 0, 0 from 4, 90 from 8, 270 from 12;
        // any other angle keeps the previous imageStart but still sets direction.
        switch (angle) {
            case 0: imageStart = 4; break;
            case 90: imageStart = 8; break;
            case 180: imageStart = 0; break;
            case 270: imageStart = 12; break;
        }
        imageIndex = imageStart;
        direction = angle;

        setImage(imageIndex);
    }

    public void setFilter(int kind){
        int color = 0;
        // Kind 0 clears the filter, and a kind without a case applies color 0.
        switch (kind) {
            case 0:
                if (imageView != null) {
                    imageView.setColorFilter(null);
                }
                return;
            case 6:
                color = -1727987968;// 9900ff00
                break;
            case 7:
                color = -1728053248;// 99000000
                break;
            case 8:
                color = -1728052993;// 990000ff
                break;
        }
        if (imageView != null) {
            imageView.setColorFilter(color);
        }
    }

}
