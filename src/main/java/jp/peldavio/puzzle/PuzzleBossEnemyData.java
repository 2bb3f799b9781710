/*
 * Holds one boss enemy's battle state: status flags, stats, timers, damage settings, its sprite
 * tiles and the view that shows them. setBitmaps cuts a sprite sheet into twelve tiles and
 * setImage shows one of them on imageView. remove recycles the tiles and detaches the view, after
 * which setImage does nothing. getDamageLimit scales damageMin by a base value the caller
 * supplies.
 */
package jp.peldavio.puzzle;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puzzleボスエネミーデータクラス
 */
public class PuzzleBossEnemyData {
    public boolean moving = false;      //  タッチ禁止
    public boolean shaking = false;     //  タッチ振り落とし
    public boolean freezing = false;    //  行動無抵抗
    public boolean attacking = false;   //  攻撃アニメーション
    public boolean dead = false;        //  行動不可
    public boolean pinch = false;       //  ピンチ状態
    public boolean burst = false;       //  暴走状態
    public boolean change = false;      //  変身中
    public boolean shield = false;      //  シールド攻撃
    public boolean barrier = false;     //  バリア攻撃
    public int potion = 2;

    public int bossId = 0;              //  データベース種族ID
    public int ap = 0;                  //  必殺技ActionPt
    public int apMax = 3000;            //  必殺技ActionPt上限
    public int hp = 0;                  //  HPデータ
    public int hpMax = 0;
    public int str = 0;
    public int def = 0;
    public int agi = 0;
    public int poison = 0;              //  継続ダメージ
    public int darkness = 0;

    public int damageDown = 0;          //  ダメージ制御
    public float damageMin = 0.0f;
    public float damageSetting = 0.0f;

    public int fzTimeLimit = 0;         //  行動無抵抗時間

    public long apTime = 0;             //  ap回復時間
    public long fzTime = 0;             //  移動時間経過

    public String name = "";            //  データベースニックネーム
    public String image = "";           //  データベース画像データ

    /**
     * Tile slots filled by setBitmaps in row-major order: index = row*3 + column, with rows 0–3
     * and columns 0–2.
     */
    public Bitmap[] bitmaps = new Bitmap[12];

    public int strDef = 0;
    public int defDef = 0;
    public int agiDef = 0;

    //	本体データ格納
    public ImageView imageView;
    public int[] pattern;


    /**
     * ボス画像データセット
     * @param bitmap 取得Bitmapデータ
     */
    public void setBitmaps(Bitmap bitmap) {
        // Tile side is a third of the sheet width, truncated. The sheet must be at least four
        // tiles tall, or createBitmap throws IllegalArgumentException. Example: a 300×400 sheet
        // gives 100-px tiles.
        double DP = bitmap.getWidth();

        //　ビットマップ作成条件定義(3列x4行に分割)
        int width = (int) (DP / 3.0);
        int index = 0;
        // y steps through 0, 3, 6 and 9, so y*width/3 is each row's top edge: 0, width, 2*width,
        // 3*width. On the 300-wide sheet, index 5 is row 1, column 2, cut at (200,100).
        for (int y = 0; y < (3 * 4); y += 3) {
            for (int x = 0; x < 3; x++) {
                try {
                    bitmaps[index] = Bitmap.createBitmap(
                            bitmap, x * width, y * width / 3, width, width, null, true);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError the slot keeps its previous value and index still
                    // advances, so later tiles still land in their own slots.
                    e.printStackTrace();
                }
                index++;
            }
        }
    }

    /**
     * ボスデータの削除
     */
    public void remove(){
        //	ゲーム画像データ
        if (bitmaps != null){
            // Each tile is recycled before its reference is dropped. The array itself is then
            // nulled, so setImage and later calls to remove do nothing.
            for (int i = 0; i < 12; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
            bitmaps = null;
        }

        //	イメージビュー解放
        if (imageView != null){
            // Clearing the drawable keeps the view from drawing a tile that has just been
            // recycled.
            imageView.setBackground(null);
            imageView.setImageDrawable(null);
            imageView = null;
        }
    }

    /**
     * ビットマップデータの展開
     * @param index 展開画像データ番号
     */
    public void setImage(int index){
        if (imageView != null && bitmaps != null){
            // index must be 0–11. An empty slot passes null, which clears the view's image.
            imageView.setImageBitmap(bitmaps[index]);
        }
    }

    /**
     * 敵ダメージ上限値取得
     * @param partysum 基準値
     * @return ダメージ上限値
     */
    public int getDamageLimit(int partysum){
        // Truncates toward zero: damageMin 0.25 and partysum 1000 give 250. With the default
        // damageMin of 0, the limit is 0.
        return (int)(damageMin * partysum);
    }

}
