package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.PointF;

//ユニットデータ
public class DataUnit{

	int id;						//userId
	int idx;					//0:自分 1:相手
	String name = "";
	String job;
	String imgNum;
	int lv;
	int hp;
	int maxHp;
	int atk;
	int def;
	int dex;
	int actVal;					//行動ゲージ
	int sklVal;					//SKLゲージ
	float actValPlus;			//行動ゲージ加算値

	int hpPercent;				//HPパーセント
	int actPercent;				//行動ゲージパーセント
	int sklPercent;				//SKLパーセント
	float hpTextWidth;			//HPテキストの横幅

	String globalIp;	//IPアドレス
	String localIp;		//ローカルIPアドレス
	String useIp;		//送信に使うIPアドレス
	int portNum;		//ポート番号

	Bitmap[] chrImg;
	LibImg miniChrImg;
	LibFrameText nameLabel;
	LibFrameText hpLabel;
	LibFrameText actLabel;
	LibFrameText cmdLabel;
	LibBar hpBar;
	LibBar actBar;
	LibBar[] statusBar;
	LibBar[] ouenBar;
	LibBar[] itemBar;

	PointF pos = new PointF();			//描画位置
	PointF basePos = new PointF();		//定位置
	PointF movePos = new PointF();		//移動先
	PointF moveDistance = new PointF();	//移動量
	PointF moveDistance2 = new PointF();//移動量（最後）

	int patternNum;				//キャラクター画像アニメ用
	int motionCount;			//モーションの残りフレーム
	int deathMotionCount;		//倒れるモーションの残りフレーム

	int[] ouenKouka = new int[3];	//応援効果
	int[] itemKouka = new int[3];	//アイテム効果

	boolean initFlag;			//読み込まれてるか確認用
	boolean deathFlag;
	boolean cmdSelectFlag;		//コマンド選択済み
	int canHeal = 3;			//回復コマンドの残り回数（GameHelpの初期表示と同じ3回）
	int shield;					//防御の残り回数
	int reviveFlag;

	boolean hpHeal;				//auto発動中
	int hpHealCount;
	boolean actSpdUp;
	boolean sklSpdUp;
	boolean dark;				//ダークの効果が付与されている
	boolean dark2;
	int darkCount;
	boolean poison;
	boolean poison2;
	int poisonCount;
	boolean rat;
	boolean rat2;
	boolean revive;
	boolean revive2;
}
