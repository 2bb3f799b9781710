/*
 * Holds one battle unit's stats, gauges, status-effect flags and counters, drawing resources and
 * network address as package-visible fields that other battle code reads and writes directly. The
 * only logic is in four methods that build rectangles from pos (or movePos) and the display size
 * width by height. Each call allocates a new RectF, so a caller can change the result without
 * affecting the unit.
 */
package jp.peldavio.crash;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

//ユニットデータ
public class DataUnit{

	String name = "";
	int kind;
	int secondKind;
	int objHitCount;//城・祠ヒット
	int sendWarpIdx;
	String job;
	int lv;
	int hp;
	int maxHp;
	int atk;
	int def;
	int dex;
	float actVal;				//行動ゲージ
	float sklVal;				//SKLゲージ

	int chrImgAnimeNum;			//キャラクター画像アニメ用
	int maxChrImgNum;			//キャラクター画像最大アニメ用
	int idx;
	Bitmap ballImg;
	Bitmap[] chrImg;
	LibFrameText nameLabel;
	LibFrameText atkLabel;
	LibFrameText defLabel;
	LibFrameText dexLabel;
	LibFrameText hpLabel;
	LibFrameText actLable;
	LibFrameText sklLabel;
	LibFrameText deathLabel;
	LibImg stBallImg;
	LibImg stChrImg;
	LibBar hpBar;
	LibBar[] statusBar;
	LibBar[] itemBar;
	LibBar[] ouenBar;
	LibBar actBar;
	LibBar sklBar;

	int hpPercent;				//HPパーセント
	int sklPercent;				//SKLパーセント
	int actValPlus;				//行動ゲージ加算値
	int actPercent;				//行動ゲージ行動パーセント

	float drawWidth;			//画像の横幅
	float drawHeight;			//画像の縦幅
	float width;				//画像の表示横幅
	float height;				//画像の表示縦幅
	PointF pos = new PointF();	//画像の描画起点（左上）
	PointF movePos = new PointF();//動ける位置
	PointF drawPosPlus = new PointF();
	PointF warpPos = new PointF();
	int[] ouenKouka = new int[3];	//応援効果
	int[] itemKouka = new int[3];	//アイテム効果

	boolean initFlag;			//読み込まれてるか確認用
	boolean delFlag;					//削除フラグ
	int warpCount;			//ワープ待ち時間
	boolean warpFlag;
	boolean deathFlag;
	int reviveFlag;
	int hpHealCount;			//ヒールが無くなった時間
	boolean strongFlag;			//攻撃強化の効果が付与されている
	int darkCount;			//光が消えた時間
	int poisonCount;			//ポイズンが無くなった時間
	int breakCount;			//ブレイクが無くなった時間
	int ratCount;			//ラットが無くなった時間

	boolean dark;				//ダークの効果が付与されている
	boolean dark2;
	boolean poison;
	boolean poison2;
	boolean rat;
	boolean rat2;
	boolean revive;
	boolean revive2;

	boolean hpHeal;				//auto発動中

	boolean changeKindFlag;
	boolean sklSpdUp;
	boolean actSpdUp;

	boolean sklUseFlag;

	PointF movePower = new PointF();
	PointF hitMovePower = new PointF();

	int userId;			//userId
	String globalIp;	//自分のIPアドレス
	String localIp;	//自分のIPアドレス
	String useIp;	//送信に使うIPアドレス（同じグローバルIPならローカルIP）
	int port;			//ポート番号
	int hitMoveCount;	//壁にヒットし、動けない状態にする時間。ステータスにより用
	int hitWallCount;	//壁にヒットしたフラグカウント

	int seCount;		//効果音フラグ

	boolean actionFlag;			//行動フラグ
	boolean actionSelectFlag;	//行動選択フラグ

	// 攻撃
	RectF atkRect = new RectF();
	RectF atkRect2 = new RectF();
	int moveCount;		//攻撃での動きを開始してからの時間
	int atkCount;		// 攻撃状態のカウント

	LibImg sklOkImg;
	String selialId;
	String imgNum;

	int hitCount;


	//実際に描画する矩形(あたり判定も)
	public RectF getRect(){

		// Shrinks the box on every side, by 12 when kind is 0 and by 5 otherwise; e.g. pos
		// (100,200) and width 80 give left 112 and right 168.
		float rateFat = kind == 0 ? 12 : 5;//補正
		float left = pos.x + rateFat;
		float top = pos.y + rateFat;
		float right = pos.x + width - rateFat;
		float bottom = pos.y + height - rateFat;

		RectF nowRect = new RectF(left, top, right, bottom);
		return nowRect;
	}

	/**
	 * Same inset box as getRect, but placed at movePos, the position the unit can move to.
	 */
	public RectF getMoveRect() {
		float rateFat = kind == 0 ? 12 : 5;//補正
		float left = movePos.x + rateFat;
		float top = movePos.y + rateFat;
		float right = movePos.x + width - rateFat;
		float bottom = movePos.y + height - rateFat;

		RectF nowRect = new RectF(left, top, right, bottom);
		return nowRect;
	}

	/**
	 * Full display box with no inset.
	 */
	public RectF getRealRect(){
		float left = pos.x;
		float top = pos.y;
		float right = pos.x + width;
		float bottom = pos.y + height;

		RectF nowRect = new RectF(left, top, right, bottom);
		return nowRect;
	}

	public RectF getGestRealRect(){
		// Mirrors the full box through the constants 800 and 1010 on both axes; e.g. pos.x=100 and
		// width=50 give left 650 and right 700.
		float left = 800.0f - pos.x - width;
		float top = 1010.0f - pos.y - height;
		float right = left + width;
		float bottom = top + height;

		RectF nowRect = new RectF(left, top, right, bottom);
		return nowRect;
	}
}
