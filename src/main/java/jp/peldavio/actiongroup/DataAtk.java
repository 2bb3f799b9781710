/*
 * Holds one attack in flight: a normal shot, a skill shot or a rotating block fire. Each is built
 * through its static factory, since the constructor is private. Each game step calls upDate to
 * move or rotate the attack, and drawCanvas to draw it at its centre. Collision code reads
 * hitRect, isHitUnit and isHitGmk, then calls hitUnitAfter and getDmgRate. A shot ends on its
 * first unit hit or when its move count runs out. A block fire never sets endFlag itself; it uses
 * per-unit cooldowns instead.
 */
package jp.peldavio.actiongroup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;

//攻撃データ
class DataAtk {

    //攻撃種別
    private static final int KIND_BLOCK_FIRE = 1;

    /**
     * One RectF is reused for every hit test; hitRect only moves it, so callers must not keep the
     * returned rectangle across frames.
     */
    private RectF atkRect = new RectF();
    DataUnit attacker; //攻撃ユニット
    TETBitmap bmpData; //ビットマップデータ
    boolean endFlag; //終了フラグ

    private int atkDistanceRadius; //判定用サイズの半径
    private int kind; //種別
    /**
     * 100 and 101 are special values: 101 is a critical. Block fire never sets this field, so its
     * power stays 0.
     */
    private int atkPower; //攻撃力
    private boolean atkUpFlag; //攻撃アップフラグ

    private float centerX; //中心座標
    private float centerY; //中心座標

    private float movePowerX; //移動量
    private float movePowerY; //移動量
    private int moveCount; //移動カウント

    //ブロック回転用
    private int rotateRadius; //半径の長さ
    private int rotateAngle; //現在の角度
    private float rotateCenterX; //中心座標
    private float rotateCenterY; //中心座標


    //ユニットごとのイベントインターバル
    //当たり判定イベントが発生した場合、カウントをセットする
    //更新ごとに1ずつ減らし、0になったらイベントを発行可能にする。
    //ブロックファイア用
    private int[] eventIntervalArr = new int[4];

    //==========================================
    //アクセサメソッド
    //==========================================
    //ブロックファイアかどうかを返す
    boolean kindBlockFire() {
        return kind == KIND_BLOCK_FIRE;
    }

    //==========================================
    //コンストラクタ用の処理
    //==========================================
    private DataAtk() {
    }

    //==========================================
    //ゲームループ用の処理
    //==========================================

    //攻撃ユニットの更新
    //out ブロックファイアの回転動作
    //out 描画座標等の更新
    void upDate() {

        // A block fire takes this branch on every call, so upDate never ends it. Other shots move
        // moveCount steps, then set endFlag on the following call.
        if (kindBlockFire()) {
            //ブロックファイアの回転
            blockFireUpDate();

        } else if (moveCount > 0) {//移動中
            moveCount--;
            centerX += movePowerX;
            centerY += movePowerY;

        } else {//それ以外は終了にする
            endFlag = true;
        }
    }

    //描画処理
    //in countFlag 画像の更新を行うかどうか
    //in canvas 描画用Canvas
    void drawCanvas(boolean countFlag,Canvas canvas) {

        // Nothing is drawn until imgInit has set bmpData, which every factory does.
        if (bmpData == null) {
            return;
        }

        if (countFlag) {
            bmpData.setNextBmpIdx();
        }

        bmpData.drawCanvas(centerX, centerY, canvas);
    }

    //==========================================
    //設定等の処理
    //==========================================

    //画像に設定する
    //in sizeW 横サイズ
    //in sizeH 縦サイズ
    private void imgInit(int sizeW,int sizeH) {
        imgInit(sizeW, sizeH, 0f, 0f);
    }

    /**
     * The position is the offset from the centre to the top-left corner, so the image is centred
     * on centerX/centerY. For example, 140x140 gives an offset of (-70,-70), plus any adjustment.
     */
    private void imgInit(int sizeW,int sizeH,float plusAdjsutX,float plusAdjusutY) {
        float pixW = (float)sizeW;
        float pixH =  (float)sizeH;

        TETBitmap data = new TETBitmap();
        data.setPos(-(pixW/2f)+plusAdjsutX, -(pixH/2f)+plusAdjusutY);
        data.setSize(pixW, pixH);

        bmpData = data;
    }

    //==========================================
    //ファクトリーメソッド
    //==========================================
    //通常攻撃データを作成して返す
    //in attacker 攻撃ユニット
    //in atkPower 攻撃力
    //in direction 向き
    //in img 画像
    //in paint 使用色設定
    static DataAtk createAtkNormal(DataUnit attacker,int atkPower,int direction,Bitmap img,Paint paint) {
        DataAtk shot = new DataAtk();

        //当たり判定の設定・画像の取得
        if (atkPower==100) {
            // Power exactly 100 gets a larger hit square (110) and image (170). A critical, power
            // 101, uses the normal size.
            shot.atkDistanceSet(110);
            shot.imgInit(170,170);

        } else {
            //ノーマルの大きさ
            shot.atkDistanceSet(80);
            shot.imgInit(140,140);
        }
        //共通の処理
        shot.bmpData.setBitmap(img);
        shot.bmpData.angle = atkDirectionDec(direction);
        shot.bmpData.paintDefault = paint; //色の設定
        shot.setupAtk(attacker,atkPower,direction);
        return shot;
    }

    //スキル攻撃データを作成して返す
    //in attacker 攻撃ユニット
    //in atkPower 攻撃力
    //in direction 向き
    //in img 画像
    //in paint 使用色設定
    static DataAtk createAtkSkl(DataUnit attacker,int atkPower,int direction,Bitmap img,Paint paint) {
        DataAtk shot = new DataAtk();

        //当たり判定の設定・画像の取得
        shot.atkDistanceSet(400);
        shot.imgInit(648,432);

        //共通の処理
        shot.bmpData.setBitmap(img);
        // Unlike normal shots, the skill image is rotated an extra 180 degrees. Its hit square is
        // 400, and that square is used whatever the image's 648x432 shape.
        shot.bmpData.angle = atkDirectionDec(direction) + 180;
        shot.bmpData.paintDefault = paint; //色の設定
        shot.setupAtk(attacker, atkPower, direction);
        return shot;
    }

    //共通の初期処理
    //in atkPower 攻撃力（クリティカル 101）
    //in direction 方向コード
    private void setupAtk(DataUnit attacker,int atkPower,int direction) {
        this.attacker = attacker;
        this.atkPower = atkPower;

        //攻撃アップ状態にあるかどうか
        atkUpFlag = (attacker.stAtkUp==1);

        //中心座標の初期化
        this.centerX = attacker.getBaseCenterX();
        this.centerY = attacker.getBaseCenterY();

        float minCount = 3f;//最小値
        //フレームカウント算出
        int countSetting = (int)((atkPower + atkPower-50f)*0.4f);

        if (countSetting > minCount) {
            moveCount = countSetting;//カウント設定

        } else {
            moveCount = (int)minCount; //常に最小値
        }

        int moveBase = 30;//基本の移動量
        //攻撃力に応じてカウントを追加する
        if (atkPower == 100) {
            moveCount += 10;
        } else if (atkPower == 101) {
            // A critical gets (202-50) x 0.4 = 60.8, truncated to 60, plus 30 = 90 steps, at 55 px
            // each.
            moveCount += 30;
            moveBase += 25;
        }

        int initPlus = 50;//初期座標

        // Code 0 moves along +X and each step adds 45 degrees: 2 is +Y, 4 is -X, 6 is -Y. Odd
        // codes move moveBase on both axes, so diagonal shots travel about 1.41 times faster. An
        // unknown code leaves both move amounts at 0, so the shot stays at its start point.
        switch (direction) {
            case 0:
                centerX += initPlus; //プレイヤー起点X
                movePowerX = moveBase;
                break;
            case 1:
                centerX += initPlus; //プレイヤー起点X
                centerY += initPlus; //プレイヤー起点Y
                movePowerX = moveBase;
                movePowerY = moveBase;
                break;
            case 2:
                centerY += initPlus; //プレイヤー起点Y
                movePowerY = moveBase;
                break;
            case 3:
                centerX -= initPlus; //プレイヤー起点X
                centerY += initPlus; //プレイヤー起点Y
                movePowerX = -moveBase;
                movePowerY = moveBase;
                break;
            case 4:
                centerX -= initPlus; //プレイヤー起点X
                movePowerX = -moveBase;
                break;
            case 5:
                centerX -= initPlus; //プレイヤー起点X
                centerY -= initPlus; //プレイヤー起点Y
                movePowerX = -moveBase;
                movePowerY = -moveBase;
                break;
            case 6:
                centerY -= initPlus; //プレイヤー起点Y
                movePowerY = -moveBase;
                break;
            case 7:
                centerX += initPlus; //プレイヤー起点X
                centerY -= initPlus; //プレイヤー起点Y
                movePowerX = moveBase;
                movePowerY = -moveBase;
                break;
        }
    }

    //方向コードを角度(度)に変換する
    private static int atkDirectionDec(int direction){
        int directionDec;
        //方向コード1つにつき45度
        switch (direction) {
            case 1:
                directionDec = 45;
                break;
            case 2:
                directionDec = 90;
                break;
            case 3:
                directionDec = 135;
                break;
            case 4:
                directionDec = 180;
                break;
            case 5:
                directionDec = 225;
                break;
            case 6:
                directionDec = 270;
                break;
            case 7:
                directionDec = 315;
                break;
            default:
                //0と予期しない値の場合
                directionDec = 0;
        }
        return directionDec;
    }

    //角度から方向コードを取得する
    static int atkDirectionEnc(float degree){
        // The bands for the diagonal codes include their edges. For example, 30 and 60 give 1, and
        // 90 gives 2. Anything above 150 or below -150 gives 4, including inputs outside -180 to
        // 180. Values such as -45, -30 and -60, which match no earlier band, end in the final else
        // and give 7.
        int directionEnc;

        if ((degree > -30f)&&(degree < 30f)){
            directionEnc = 0;
        } else if ((degree >= 30f)&&(degree <= 60f)){
            directionEnc = 1;
        } else if ((degree > 60f)&&(degree < 120f)){
            directionEnc = 2;
        } else if ((degree >= 120f)&&(degree <= 150f)){
            directionEnc = 3;
        } else if ((degree > 150f)||(degree < -150f)){
            directionEnc = 4;
        } else if ((degree <= -120f)&&(degree >= -150f)){
            directionEnc = 5;
        } else if ((degree < -60f)&&(degree > -120f)){
            directionEnc = 6;
        } else {
            directionEnc = 7;
        }
        return directionEnc;
    }

    //ブロックファイアデータの作成
    //in orgX 基点となるX座標
    //in orgY 基点となるY座標
    //in radius 半径の長さ
    static DataAtk createBlockFire(float orgX,float orgY,int radius) {
        DataAtk atk = new DataAtk();
        atk.kind = KIND_BLOCK_FIRE;
        atk.atkDistanceSet(80);
        atk.imgInit(100, 100);
        atk.centerX = orgX;
        atk.centerY = orgY;
        atk.rotateCenterX = orgX;
        atk.rotateCenterY = orgY;
        // The rotation angle starts at 0, so the first update places the block radius pixels along
        // +X from the origin.
        atk.rotateRadius = radius;
        return atk;
    }

    //ブロックファイア専用の更新
    //out 一回転(360度)する
    private void blockFireUpDate() {

        //現在の角度から座標を計算する
        int degree = rotateAngle;
        // The position is computed from the angle before it advances, so each call draws the
        // previous angle.
        centerX = rotateCenterX + (float)(Math.cos(Math.PI*degree/180)*rotateRadius);
        centerY = rotateCenterY + (float)(Math.sin(Math.PI*degree/180)*rotateRadius);

        //度数の加算
        rotateAngle += 3;
        if (rotateAngle > 360) {
            rotateAngle -= 360;
        }
        //インターバルを1カウント減らす
        int len = eventIntervalArr.length;
        // Cooldowns count down once per update, so a cooldown of 10 blocks repeat hits on that
        // unit for 10 updates.
        for (int idx=0;idx<len;idx++) {
            if (eventIntervalArr[idx] > 0) {
                eventIntervalArr[idx]--;
            }
        }
    }

    //==========================================
    //当たり判定用の処理
    //==========================================

    //当たり判定のサイズを設定する
    //in size 設定サイズ
    private void atkDistanceSet(int size) {
        atkRect.set(0f, 0f, (float) size, (float) size);
        atkDistanceRadius = size / 2;
    }

    //当たり判定用の四角形を取得する
    RectF hitRect() {
        // The square has side size and is centred on the current centre. For example, size 80 at
        // (500,300) gives the rectangle from (460,260) to (540,340).
        atkRect.offsetTo(centerX-atkDistanceRadius, centerY-atkDistanceRadius);
        return atkRect;
    }

    //==========================================
    //イベント発生用の処理
    //==========================================

    //城壁にヒットするかどうかを返す
    boolean isHitGmk() {
        if (kindBlockFire()) {
            return false;
        } else if (atkPower < 100) {//攻撃力が100未満ならヒット
            return true;
        } else {
            return false;
        }
    }

    //以下の条件でヒットする場合イベントを発生する
    //条件 相手ユニットの当たり判定と重なること
    //条件 相手ユニットがワープ状態でないこと
    //条件 攻撃ユニットと種別が同じではないこと
    //条件 相手ユニットに対するインターバルが残っていないこと
    //in unit ヒットの対象
    boolean isHitUnit(DataUnit unit) {

        //死亡モーション終了後はヒットしない
        if (unit.isDeathMotionEnd()) {
            return false;
        }

        //全くヒットしない場合はFALSE
        if (!RectF.intersects(hitRect(), unit.hitRect())) {
            return false;
        }

        //同じ種別の場合はFALSE
        if ((attacker != null)&&(attacker.kind == unit.kind)) {
            return false;
        }

        //ワープ時はFALSE
        if (unit.isWarp) {
            return false;
        }

        //イベント発行分のインターバルがある場合はFALSE
        return (eventIntervalArr[unit.idx] <= 0);
    }

    //当たり判定処理後の処理
    void hitUnitAfter(DataUnit hitUnit) {
        // A block fire survives the hit and ignores that unit for 10 updates. Any other attack
        // ends on its first hit.
        if (kindBlockFire()) {
            //イベントの発行状態をセットする
            eventIntervalArr[hitUnit.idx] = 10;

        } else {
            //終了フラグON
            endFlag = true;
        }
    }

    //==========================================
    //ダメージ計算用の処理
    //==========================================
    //ダメージ倍率を返す
    //in defender 防御側ユニット
    //out atkPower 攻撃力の補正をかける
    //out attacker 特定ステータスによる補正をかける
    //out defender 特定ステータスによる補正をかける
    float getDmgRate(DataUnit defender) {

        int maxAtkPower = 101;

        //戦闘力/最大戦闘力ｘ補正値
        float atkRate = (float)atkPower/(float)maxAtkPower*0.5f + 0.2f;

        //クリティカルの場合
        if (atkPower == 101) {
            atkRate += 1.5f;
        }

        //攻撃を受けているユニットがスキル状態の場合
        //補正値を下げる
        if (defender.sklState == 1) {
            atkRate -= 0.2f;
        }

        //攻撃ユニットにアップフラグが設定されている場合
        if (atkUpFlag) {
            atkRate += 0.5f;
        }

        //補正値が一定値より低い場合には一定値に抑える
        if (atkRate < 0.1f) {
            atkRate = 0.1f;
        }

        return atkRate;
    }
}
