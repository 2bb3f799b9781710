/*
 * Holds a boss's combat stats and status flags together with its sprite state. setBitmaps cuts one
 * source image into twelve square frames, setDirection picks a frame pair for one of four angles
 * and shows the first through setImage, and remove recycles the frames. setDamageLimit derives its
 * thresholds from hpMax, so hpMax must be set first.
 */
package jp.peldavio.tactics;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class TacticsBossEnemyData {
    public boolean moving = false;
    public boolean shaking = false;
    public boolean freezing = false;
    public boolean attacking = false;
    public boolean dead = false;
    public boolean pinch = false;
    public boolean burst = false;
    public boolean change = false;
    public boolean shield = false;
    public boolean barrier = false;
    public int potion = 2;

    public int bossId = 0;
    public int ap = 0;
    public int apMax = 5000;
    public int hp = 0;
    public int hpMax = 0;
    public int str = 0;
    public int def = 0;
    public int agi = 0;
    public int poison = 0;
    public int darkness = 0;
    public int damageDown = 0;
    public int damageMin = 0;
    public int damageSetting = 0;
    public int fzTimeLimit = 0;
    public long apTime = 0;
    public long fzTime = 0;
    public String name = "";
    public String image = "";

    /**
     * Filled row by row by setBitmaps, so a frame's index is row * 3 + column.
     */
    public Bitmap[] bitmaps = new Bitmap[12];
    public ImageView imageView;
    public int[] pattern;
    public int x = 0;
    public int y = 0;
    public int direction = 180;
    public int attackType = 0;
    public int imageIndex1 = 4;
    public int imageIndex2 = 7;
    public long chainTime = 0;

    /**
     * After this, bitmaps is null, so setImage does nothing and setBitmaps can no longer fill the
     * array.
     */
    public void remove(){
        if (bitmaps != null) {
            for (int i = 0; i < 12; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
        if(imageView != null) {
            imageView.setBackground(null);
            imageView.setImageDrawable(null);
        }
        pattern = null;
        bitmaps = null;
        imageView = null;
    }

    public void setBitmaps(Bitmap src){
        if(src == null) return;
        // The tile side is a third of the width, e.g. 96 px wide gives 32 px squares, so frame 7
        // (row 2, column 1) is cut at x=32, y=64; the source must be at least four tiles tall.
        int w = (int)((double)src.getWidth() / 3);
        int h;
        int num = 0;
        for(int i=0; i<4; i++){
            h = i * w;
            for(int j=0; j<3; j++){
                int wi = j * w;
                // A frame that fails to allocate stays null while the remaining frames are still
                // cut.
                try {
                    bitmaps[num] = Bitmap.createBitmap(src, wi, h, w, w, null, true);
                } catch (OutOfMemoryError e){
                    e.printStackTrace();
                }
                num++;
            }
        }
    }

    public void setImage(int num){
        if(imageView != null && bitmaps != null)
            imageView.setImageBitmap(bitmaps[num]);
    }

    public void setDirection(int degrees){
        // Angles other than 0, 90, 180 or 270 keep the previous frame pair but still update
        // direction.
        switch (degrees){
            case 0:
                imageIndex1 = 10;
                imageIndex2 = 11;
                break;
            case 90:
                imageIndex1 = 5;
                imageIndex2 = 8;
                break;
            case 180:
                imageIndex1 = 4;
                imageIndex2 = 7;
                break;
            case 270:
                imageIndex1 = 3;
                imageIndex2 = 6;
                break;
        }
        direction = degrees;
        setImage(imageIndex1);
    }

    // HP最大値からダメージ設定値と最小値を求める（valueは最大50）
    public void setDamageLimit(int value){
        if(value > 50) value = 50;
        // E.g. hpMax 20000, value 20: 20000 * 70 / 10000 = 140, then damageMin = 56; values below
        // 0 are not clamped.
        damageSetting = (int)((double)hpMax * (100 - 1.5 * (double)value) / 10000.0);
        damageMin = (int)((float)damageSetting * 0.4f);
    }

    public void setBurstMode(){
        // ap restarts from 0 against the lower 3000 ceiling; 0x66FF0000 is an ARGB red at alpha
        // 0x66.
        apMax = 3000;
        ap = 0;
        if(imageView != null)
            imageView.setColorFilter(0x66FF0000);
    }
}
