/*
 * Holds one battle character: its stats, network sync fields, grid and pixel position, animation
 * counters and status effects, and draws it on a Canvas. setStatusPlayer fills the stats from JSON
 * once, and loadBitmapPlayerChr cuts the sprite sheet and attack images into DataBitmaps. Each
 * frame the caller advances upDateAct, upDateSkl, upDateBufDeBuf and upDateMove, then drawCanvas
 * picks attack, damage, jump or walk drawing from the motion counters. The setInfo methods store
 * the latest command and bump its counter, and createInfoData packs these into one CSV line.
 * cellSize, the gauges, labels and paint lists must be assigned before the movement, HP and label
 * methods run.
 */
package jp.peldavio.tacticsbattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.common.Util;

import org.json.JSONObject;

/**
 * 各キャラの固有ステータスをまとめたクラス
 *
 */
class DataUnit {
	//ステータス系
	String deckInfo;
	boolean isHost;			//host?
	boolean isDisconnect;	//切断・回線断状態か
	boolean isMy;			//自分用のキャラか?
	boolean isCPU;			//CPUか?
	boolean isAuto;			//オートか?		true:完全オート
	boolean isAutoItem;		//オート道具使用か?
	boolean isCannon;		//大砲使用中か?

	int AICount;
	int AIItemCount;

	int idx;
	int userId;			//ユーザID
	String globalIp;	//接続IP(自分用)
	String localIp;		//接続IP(自分用)
	int portReceive;	//受信ポート
	int portNum;
	boolean isPortChange;
	boolean isRelayServer;	//リレーサーバー接続か?
	InetAddress inetAddress;	//接続先のInetAddress
	
	boolean isConnect;		//通信と通信が完了してる
	boolean isSetMapData;
	
	String name = "Unknown";	//プレイヤー名
	int lv;			//レベル
	int hp;			//HP
	int atk;		//攻撃力
	int def;		//防御力
	int agi;		//俊敏性
	boolean isDeath;//死んでいるか
	
	/**
	 * Copy of def taken when the JSON stats load.
	 */
	int defSave;	//守り防御力での攻撃用

	String chrImgName;	//画像名

	int defaultHp;	//初期HP
	int defaultAtk;	//初期攻撃力
	int defaultDef;	//初期防御力
	int defaultAgi;	//初期俊敏性
	/**
	 * Set equal to the loaded hp; changeHp clamps to it and the HP gauge ratio divides by it.
	 */
	int maxHp;		//最大HP

	int itemAtk;	//道具による攻撃上昇量
	int itemDef;	//道具による防御上昇量
	int itemAgi;	//道具による俊敏性上昇量
	int itemPoint;	//道具の使用可能ポイント

	int supportAtk;	//応援上昇値 攻撃力
	int supportDef;	//応援上昇値 防御力
	int supportAgi;	//応援上昇値 俊敏性

	boolean isInitStatus;	//ステータス取得したか

	//ゲーム中のデータ
	int cellX, cellY;	//X,Y位置
	/**
	 * 0 steps up (y-1), 1 right (x+1), 2 down (y+1), 3 left (x-1), as isHitCellAtk shows; it also
	 * indexes bmpDataMoveChr.
	 */
	int direction;		//向き

	float	drawX;			//描画位置(X)
	float	drawY;			//描画位置(Y)
	/**
	 * Pixel size of one cell; setCellPos and setCellMove multiply cell coordinates by it, so it
	 * must be set first.
	 */
	int	cellSize;	//1マスのセルサイズ(px)
	
	DataBitmap[] bmpDataMoveChr;	//移動中のキャラ画像
	DataBitmap bmpDataAtkChrLeft;	//攻撃中のキャラ画像 左向き
	DataBitmap bmpDataAtkChrRight;	//攻撃中のキャラ画像 右向き

	DataGauge hpGauge;	//HPゲージ
	DataGauge statusHpGauge;	//HPゲージ

	DataLabel statusHpGaugeLabel;

	DataGauge statusSklGauge;

	DataBitmap myMark;	//自分の下にあるマーク
	/**
	 * Vertical bob offset for myMark, stepped in drawCanvasTalk.
	 */
	float myMarkMoveY;

	DataBitmap deathMark;	//死んだことを表すマーク
	
	DataGauge actGauge;	//actゲージ
	
	/**
	 * Multiplied by the elapsed milliseconds in upDateAct; the gauge is full at 1000, so 0.5 fills
	 * an empty gauge in 2000 ms.
	 */
	float	actValPlus;		//1ミリ秒あたりの加算値
	/**
	 * One-off bonus that upDateAct adds once, while the gauge is below 1000, and then clears.
	 */
	float	actValPlusTemp;	//足りないactValをスキルで足す(ミリ秒関係なし)
	float	actVal;			//現在の溜まっているactの数値
	
	float	sklValPlus;		//1ミリ秒あたりの加算値
	float	sklValPlusTemp;	//足りないsklValをスキルで足す(ミリ秒関係なし)
	float	sklVal;			//現在の溜まっているsklの数値

	DataLabel talkLabel;	//話す言葉をセットするラベル
	DataBitmap talkBack;	//吹き出しの背景
	/**
	 * Set to 100 by setTalk and lowered once per drawCanvasTalk call, so the bubble shows for 100
	 * draws.
	 */
	private int talkCount;			//文字を消すためのカウンタ

	DataCellRect cellRectAtk;
	ArrayList<DataCellRect>	cellRectMove;
	ArrayList<DataCellRect>	cellRectCannon;	//大砲で移動可能範囲
	
	/**
	 * Each counter rises by one per matching setInfo call, so a repeated command with identical
	 * fields still gets a new id in the CSV.
	 */
	int sendActIdx;			//送った行動指示のID
	int sendDmgIdx;			//送ったダメージ処理のID
	int sendGmkIdx;			//送ったマップのギミックのID
	int sendTalkIdx;		//送った会話のID
	int sendItemIdx;		//送った道具使用のID

	private int sendActKind;		//送るアクションの種類　(行動指示のID加算の直前に値を設定する)
	private int sendActCellX;		//移動先のCellX
	private int sendActCellY;		//移動先のCellY

	private int sendDmgKind;		//ダメージの種類
	private int sendDmgNum;			//ダメージの値

	private int sendGmkDataIdx;	//変更するギミックの設定値のインデックス
	private int sendGmkState;	//変更するギミックの状態

	private int sendTalkCategory;	//会話のカテゴリ
	private int sendTalkMsgNum;	//会話のメッセージID

	private int sendItemNum;		//使う道具のID

	private int	moveCount;			//移動中の残りカウント数
	private int	moveX,moveY;		//移動先のX,Y
	private float	movePowerX1,movePowerY1;	//移動量(前半)
	private float	movePowerX2,movePowerY2;	//移動量(後半)

	/**
	 * The first half of the frames moves 1.6 times the even share and the second half 0.4 times,
	 * so 4*1.6 + 4*0.4 = 8 shares covers the whole gap.
	 */
	private static final int MOVE_COUNT = 8;		//移動にかけるカウント数
	
	/**
	 * drawCanvas plays only one motion at a time, checking the attack, damage and jump counts in
	 * that order.
	 */
	private int	motionDmgCount;		//被ダメージモーションのカウント数
	private int	motionDmgDirection;		//被ダメージモーションの方向
	private int	motionAtkCount;		//攻撃モーションのカウント数
	private int	motionAtkDirection;	//攻撃モーションの方向
	private int	motionJumpCount;		//ジャンプモーションのカウント数
	
	Paint paintDmgMotion;	//被ダメモーション用のペイント


	int resultId;	//結果ID
	int winPoint;	//勝利したときに貰えるポイント
	//ステータス異常系

	int stPoison;			//毒状態
	int stPoisonCount;			//毒状態の描画カウント
	int stPoisonDmgCount;			//毒状態のダメージ回数

	/**
	 * A value of 1 freezes the act gauge; any nonzero value is cleared after more than 300 ms.
	 */
	int stStop;
	int stStopCount;			//描画カウント

	/**
	 * Nonzero raises this unit's damage as an attacker once its HP is low; 2 scales harder than 1.
	 */
	int stRat;			//ネズミ状態

	/**
	 * 1 heals 5% of maxHp per 25 ms while hp is above 0.
	 */
	int stAutoHeal;		//自動回復
	int stAutoHealCount;	//自動回復用のカウント

	int stChange;

	int stDark;

	int stRevive;
	int stReviveResult;

	int stActSpdUp;
	int stSklSpdUp;
	/**
	 * Last values reported by isIconChange, compared against the live status fields.
	 */
	private int stActSpdUpSave;	//攻速変化検出用
	private int stSklSpdUpSave;	//術速変化検出用

	//状態異常のアイコン
	ArrayList<ImageView> statusIconList;

	//状態異常用
	private int stPoisonSave;
	private int stStopSave;
	private int stRatSave;
	private int stAutoHealSave;
	private int stChangeSave;
	private int stDarkSave;
	private int stReviveSave;
	
	ArrayList<DataGauge> statusParamGauge;
	ArrayList<DataLabel> statusParamGaugeLabel;
	
	ImageView statusChrImgView;	//右横のステータス画面用キャラアイコン

	DataLabel statusNameLabel;	//●●の情報ラベル
	
	/**
	 * Drawn stacked 50 px apart and removed once each label flags isDelete.
	 */
	ArrayList<DataDmgLabel> dmgLabelList;
	ArrayList<Paint> dmgLabelPaintList;
	ArrayList<Paint> dmgLabelPaintStrokeList;	//枠線用
	String[] dmgLabelTextRevive;			//復活
	String dmgLabelTextFall;		//落ちた

	DataGimmick hitGimmick;			//当たり判定のギミック

	int	healNum;				//回復薬の回復量

	/**
	 * 状態異常の変化があったかを返す
	 */
	boolean isIconChange() {
		// Returns at the first status field that differs from its saved copy and syncs only that
		// one, so several changes in one frame are reported over successive calls. Fields are
		// checked in this order: auto heal, act speed, skill speed, revive, rat, dark, poison,
		// change, stop.
		if( stAutoHealSave != stAutoHeal ) {	//自動回復状態
			stAutoHealSave = stAutoHeal;
			return true;
		}

		if( stActSpdUpSave != stActSpdUp ) {	//攻速UP
			stActSpdUpSave = stActSpdUp;
			return true;
		}
		if( stSklSpdUpSave != stSklSpdUp ) {	//術速UP
			stSklSpdUpSave = stSklSpdUp;
			return true;
		}

		if( stReviveSave != stRevive ) {
			stReviveSave = stRevive;
			return true;
		}
		if( stRatSave != stRat ) {
			stRatSave = stRat;
			return true;
		}
		if( stDarkSave != stDark ) {
			stDarkSave = stDark;
			return true;
		}
		if( stPoisonSave != stPoison ) {
			stPoisonSave = stPoison;
			return true;
		}
		if( stChangeSave != stChange ) {
			stChangeSave = stChange;
			return true;
		}
		if( stStopSave != stStop ) {
			stStopSave = stStop;
			return true;
		}
		return false;
	}
	
	//攻撃行動
	void setInfoAtk(int atkKind) {
		// Attack kinds share the action-kind slot with move (3), warp (4), stop (5) and the cannon
		// types, and carry no target cell.
		setInfoAct(atkKind, 0, 0);
	}
	//歩き行動
	void setInfoMove(int moveCellX, int moveCellY) {
		setInfoAct(3, moveCellX, moveCellY);
	}
	//ワープ行動
	void setInfoWarp(int warpCellX, int warpCellY) {
		setInfoAct(4, warpCellX, warpCellY);
	}
	void setInfoStop() {
		setInfoAct(5, 0, 0);
	}
	void setInfoCannon(int cannonType, int cannonCellX, int cannonCellY) {
		// The cannon type goes straight into the action-kind slot.
		setInfoAct(cannonType, cannonCellX, cannonCellY);	
	}
	
	/**
	 * Only the latest command is kept: two calls before createInfoData overwrite the first
	 * command's fields while the id still rises by two.
	 */
	private void setInfoAct(int actKind, int actCellX, int actCellY) {
		sendActKind = actKind;

		sendActCellX = actCellX;
		sendActCellY = actCellY;

		sendActIdx++;
	}

	/**
	 * ダメージ行動のセット
	 */
	void setInfoDmg(int dmgKind, int dmgNum) {
		// Same pattern as setInfoAct: store the fields, then bump the id so the new damage entry
		// is distinguishable.
		this.sendDmgKind = dmgKind;
		this.sendDmgNum = dmgNum;

		sendDmgIdx++;
	}

	/**
	 * ギミック行動のセット
	 */
	void setInfoGmk(int dataIdx, int state) {
		this.sendGmkDataIdx = dataIdx;
		this.sendGmkState = state;

		sendGmkIdx++;
	}

	/**
	 * 会話のセット
	 */
	void setInfoTalk(int talkCategory, int talkMsgNum) {
		this.sendTalkCategory = talkCategory;
		this.sendTalkMsgNum = talkMsgNum;

		sendTalkIdx++;
	}

	/**
	 * 道具使用のセット
	 */
	void setInfoItem(int itemId) {
		this.sendItemNum = itemId;

		sendItemIdx++;
	}

	/**
	 * 送信したい情報を返す(String行列としてのCSV)
	 */
	String createInfoData() {

		// 22 values, each followed by a comma: hp, direction, act id/kind/x/y, damage
		// id/kind/value, gimmick id/index/state, talk id/category/message, item id/number, poison,
		// dark, stop, revive, then the disconnect flag as 1 or 0. A reader splits by position, so
		// changing the order or count shifts every later field.
		String sendData = hp + "," + direction + "," + sendActIdx + "," + sendActKind + "," + sendActCellX + "," + sendActCellY + ","
		+ sendDmgIdx + "," + sendDmgKind + "," + sendDmgNum + ","
		+ sendGmkIdx + "," + sendGmkDataIdx + "," + sendGmkState + ","
		+ sendTalkIdx + "," + sendTalkCategory + "," + sendTalkMsgNum + ","
		+ sendItemIdx + "," + sendItemNum+ ","
		+ stPoison+ "," + stDark+ "," + stStop+ "," + stRevive + ","
		+ (isDisconnect ? 1 : 0) + ",";
		
		return sendData;
	}

	/**
	 * 話す言葉をセットする
	 */
	void setTalk(String talkWord) {
		int paintWidth = (int)talkLabel.paint.measureText(talkWord);
		// Bubble width is text width plus 34 px of padding, never under 80; text 100 px wide gives
		// 134.
		int textWidth = 34 + paintWidth;

		if( textWidth < 80 )
			textWidth = 80;
		
		talkBack.setSize(textWidth, 90);

		// Centers the bubble over a 160 px span: width 134 gives x = (160-134)/2 = 13, and text
		// wider than 126 px (bubble over 160) gives a negative x so the bubble overhangs both
		// sides equally.
		int talkBackPosX = (160-textWidth) / 2;
		
		talkBack.setPos(talkBackPosX, -80);
		// Bubble is 90 px tall at y -80, and the text is centered at x 80, y -40, above the unit.
		talkLabel.setTextCenter(talkWord, 80.0f, -40);
		
		talkCount = 100;	//会話が消えるまでのカウント
	}

	/**
	 * 会話系の描画
	 */
	void drawCanvasTalk(Canvas canvas) {

		if( isMy ) {	//自分のマーク表示
			// Rises about 1.2 per call and wraps to 0 once past 12, so the mark bobs in a loop.
			if( (myMarkMoveY += 1.2f) > 12.0f ) {
				myMarkMoveY = 0.0f;
			}
			myMark.drawCanvas(drawX, drawY + myMarkMoveY, canvas);
		}

		// The bubble is only drawn while the countdown from setTalk remains, which hides it
		// automatically.
		if( talkCount > 0 ) {
			talkCount--;
			talkBack.drawCanvas(drawX, drawY, canvas);
			talkLabel.drawCanvas(drawX, drawY, canvas);
		}
	}
	
	/**
	 * actによる攻撃範囲の中央をいれて、攻撃対象が攻撃範囲に入ってるか調べる
	 * @param hitCellSize　	攻撃範囲の大きさ
	 * @param myUnit		攻撃者のユニットデータ
	 * @return				攻撃範囲に攻撃対象(this)が入っていたらtrue
	 */
	boolean isHitCellAtk(int hitCellSize, DataUnit myUnit) {
		// Walks from the attacker's cell along its facing for hitCellSize cells, skipping the
		// attacker's own cell: at (3,5) facing 1 with size 2 it checks (4,5) and (5,5). A size of
		// 0 or less returns false, and a direction outside 0..3 never steps, so only the
		// attacker's own cell is compared.
		int nowX, nowY;
		int dir = myUnit.direction;
		
		nowX = myUnit.cellX;
		nowY = myUnit.cellY;
		
		//攻撃範囲の大きさ分(hitCellSize)だけ進めながら、攻撃対象(this)と同じ位置かどうか判定する
		for( int i = 0; i < hitCellSize; i++ ) {
			switch(dir) {
			case 0:
				nowY--;
				break;
			case 1:
				nowX++;
				break;
			case 2:
				nowY++;
				break;
			case 3:
				nowX--;
				break;
			}
			
			if( this.cellX == nowX && this.cellY == nowY ) {	//攻撃範囲が攻撃対象にヒットした
				return true;
			}
		}

		return false;
	}
			
	/**
	 * 設定したセルXYの位置に移動させる(一瞬で)
	 * @param x	セルX
	 * @param y	セルY
	 */
	void setCellPos(int x, int y) {
		// Also sets moveX/moveY and drawX/drawY so a later setCellMove measures its gap from here;
		// direction is left unchanged.
		cellX = x;
		cellY = y;
		moveX = cellX * cellSize;
		moveY = cellY * cellSize;
		drawX = moveX;
		drawY = moveY;
	}
	
	/**
	 * ゆっくり移動する場合のセルXYセット
	 * @param x	移動先セルX
	 * @param y	移動先セルY
	 */
	void setCellMove(int x, int y) {
		// Direction must be computed before cellX/cellY are overwritten, because setMoveDirection
		// compares the target with the current cell.
		setMoveDirection(x, y);
		
		moveX = x * cellSize;
		moveY = y * cellSize;
		
		// The gap is measured from the current drawX/drawY, so a call during a move starts from
		// the in-between position. With cellSize 64, moving one cell gives 64/8 = 8 per share:
		// 12.8 for four frames (51.2) and 3.2 for four frames (12.8), 64 in total.
		float gapX = moveX - drawX;
		float gapY = moveY - drawY;
		float movePerX = gapX / MOVE_COUNT;
		float movePerY = gapY / MOVE_COUNT;
		
		movePowerX1 = movePerX * 1.6f;	//1フレームの移動量 前半(加速)
		movePowerY1 = movePerY * 1.6f;	//1フレームの移動量 前半(加速)
		movePowerX2 = movePerX * 0.4f;	//1フレームの移動量 後半(減速)
		movePowerY2 = movePerY * 0.4f;	//1フレームの移動量 後半(減速)
		
		moveCount = MOVE_COUNT;
		
		cellX = x;
		cellY = y;
	}
	
	/**
	 * 移動方向のセット
	 * @param targetX	移動先セルX
	 * @param targetY	移動先セルY
	 */
	private void setMoveDirection(int targetX, int targetY) {
		// A distance of 2 or more on X picks left/right even if Y is larger; otherwise 2 or more
		// on Y picks up/down; with both under 2 the larger axis wins.
		int dirX = Math.abs(targetX - this.cellX);
		int dirY = Math.abs(targetY - this.cellY);
		int moveFixFlg;
		
		//移動する方向が上下左右どの方向が多いか越す足の方向に設定
		if( dirX < 2 ) {
			if( dirY < 2 ) {
				if( dirX > dirY )
					moveFixFlg = 1;
				else if( dirX < dirY )
					moveFixFlg = 2;
				else
					moveFixFlg = 0;
			}else {
				moveFixFlg = 2;
			}
		}else {
			moveFixFlg = 1;
		}
		
		if( moveFixFlg == 1 ) {	//左右が大きく動いている
			if( targetX < this.cellX ) {
				direction = 3;
			}else {
				direction = 1;
			}
		}else if( moveFixFlg == 2 ) {	//上下が大きく動いている
			if( targetY < this.cellY ) {
				direction = 0;
			}else {
				direction = 2;
			}
		}else{								//同じくらい動いている
			// A one-cell diagonal keeps the current facing if it already points along either axis
			// of the move, otherwise turns left or right; a zero move changes nothing.
			if( targetX < this.cellX && targetY < this.cellY ) {
				if( this.direction != 3 && this.direction != 0 ) {
					direction = 3;
				}
			}else if( targetX < this.cellX && targetY > this.cellY ) {
				if( this.direction != 3 && this.direction != 2 ) {
					direction = 3;
				}
			}else if( targetX > this.cellX && targetY < this.cellY ) {
				if( this.direction != 1 && this.direction != 0 ) {
					direction = 1;
				}
			}else if( targetX > this.cellX && targetY > this.cellY ) {
				if( this.direction != 1 && this.direction != 2 ) {
					direction = 1;
				}
			}
		}
	}

	/**
	 * 角度での向きセット
	 * @param angle
	 */
	void setAngleDirection(int angle) {
		// Splits degrees with 0 facing up and values rising clockwise: above 315 or under 45 gives
		// 0, 45..135 gives 1, 136..224 gives 2 and 225..315 gives 3.
		if( angle > 315 || angle < 45 ) {
			direction = 0;
		}else if( angle > 135 ) {
			if( angle < 225 ) {
				direction = 2;
			}else {
				direction = 3;
			}
		}else {
			direction = 1;
		}
	}

	/**
	 * 移動中の更新処理 (drawX,drawYを移動させる)
	 * @return	移動が終わった(moveCountが0になった)ときにtrue
	 */
	boolean upDateMove() {

		// Pre-decrement: counts 7 to 4 take the fast step and 3 to 0 the slow step, four frames
		// each. Returns true only on the frame the move ends, and false while idle.
		if( moveCount > 0 ) {

			if( --moveCount >= MOVE_COUNT/2 ) {	//移動量(加速)
				drawX += movePowerX1;
				drawY += movePowerY1;
			}else {							//移動量(減速)
				drawX += movePowerX2;
				drawY += movePowerY2;
			}

			if( moveCount <= 0 ) {
				//移動終了時の位置補正(減速から計算するので、ズレを直す)
				drawX = moveX;
				drawY = moveY;
				return true;				//移動中のカウントが0になった
			}
		}

		return false;
	}
	
	/**
	 * 通常時のキャラクター描画
	 * @param isDrawNext	次の描画画像に進めるか
	 * @param canvas		キャンバス
	 */
	void drawCanvas(boolean isDrawNext, Canvas canvas) {

		if( motionAtkCount > 0 ) {	//攻撃中のモーション
			// Counters are decremented after being passed, so a motion set to 6 draws counts 6
			// down to 1.
			drawCanvasAtkMotion(motionAtkCount--, canvas);
			
		}else if( motionDmgCount > 0 ) {	//被ダメージのモーション
			drawCanvasDmgMotion(motionDmgCount--, canvas);
			
		}else if( motionJumpCount > 0 ) {	//ジャンプのモーション
			drawCanvasJumpMotion(motionJumpCount--, canvas);
			
		}else {		//通常の歩き
			DataBitmap dataChr = bmpDataMoveChr[direction];
			// The walk frame only advances when the caller asks, so animation speed is independent
			// of the draw rate.
			if( isDrawNext )
				dataChr.setNextBmpIdx();
			drawCanvasPlayer(dataChr, 0, 0, canvas, null);
		}
	}

	/**
	 * 攻撃モーション時の描画
	 * @param motionAtkCount	モーションの残りカウント
	 */
	private void drawCanvasAtkMotion(int motionAtkCount, Canvas canvas) {

		DataBitmap dataChr;
		float offX = 0;
		// Attack images are drawn 70 px higher, and the left-facing ones also 68 px further left.
		float offY = -70.0f;

		// Only facing 3 uses the left set; every other facing uses the right set.
		if( motionAtkDirection == 3 ) {	//左向きの攻撃モーション
			dataChr = bmpDataAtkChrLeft;
			offX = -68.0f;
		}else {							//右向きの攻撃モーション
			dataChr = bmpDataAtkChrRight;
		}

		// Two draws per frame: counts 6-5 show frame 0, 4-3 frame 1, 2-1 frame 2; any other count
		// falls back to frame 0.
		switch(motionAtkCount) {
		case 6:
		case 5:
		default:
			dataChr.bmpIdx = 0;
			break;
		case 4:
		case 3:
			dataChr.bmpIdx = 1;
			break;
		case 2:
		case 1:
			dataChr.bmpIdx = 2;
			break;
		}
		drawCanvasPlayer(dataChr, offX, offY, canvas, null);
	}

	/**
	 * 被ダメージ(penalty)モーション時の描画
	 * @param motionDmgCount	モーションの残りカウント
	 */
	private void drawCanvasDmgMotion(int motionDmgCount, Canvas canvas) {

		// Offset peaks mid-motion: counts 6 to 1 give 8, 12, 14, 14, 12, 8 px along
		// motionDmgDirection.
		int upSize = 14;

		switch(motionDmgCount) {
		case 6:
		case 1:
			upSize = 8;
			break;
		case 4:
		case 3:
			upSize = 14;
			break;
		case 5:
		case 2:
			upSize = 12;
			break;
		}

		float offX = 0;
		float offY = 0;
		switch(motionDmgDirection) {
		case 0:
			offY = -upSize;
			break;
		case 1:
			offX = upSize;
			break;
		case 2:
			offY = upSize;
			break;
		case 3:
			offX = -upSize;
			break;
		}

		// Uses the walk image for the current facing, drawn with paintDmgMotion.
		drawCanvasPlayer(bmpDataMoveChr[direction], offX, offY, canvas, paintDmgMotion);
	}

	/**
	 * ジャンプしているモーションの時の描画
	 * @param motionJumpCount	モーションの残りカウント
	 * @param canvas
	 */
	private void drawCanvasJumpMotion(int motionJumpCount, Canvas canvas) {

		float offY = 0;

		// Lift over counts 4 to 1 is 7, 10, 10, 7 px upward; other counts draw flat.
		switch(motionJumpCount) {
		case 4:
			offY = -7.0f;
			break;
		case 3:
		case 2:
			offY = -10.0f;
			break;
		case 1:
			offY = -7.0f;
			break;
		}

		drawCanvasPlayer(bmpDataMoveChr[direction], 0, offY, canvas, null);
	}

	/**
	 * 各モーションのあとの画像処理 最後の描画
	 * @param dataChr	描画する画像データ
	 * @param offX		位置調整用X
	 * @param offY		位置調整用Y
	 * @param canvas	キャンバス
	 * @param paint		ペイント(画像の上に貼り付ける)
	 */
	private void drawCanvasPlayer(DataBitmap dataChr, float offX, float offY, Canvas canvas, Paint paint) {

		// Every motion ends here, so the HP gauge, the act gauge (own unit only) and the death
		// mark stay drawn on top of the sprite.
		dataChr.setPos(drawX, drawY);
		dataChr.drawCanvas(offX, offY, canvas, paint);

		if( isMy ) {	//行動ゲージの描画
			actGauge.drawCanvas(drawX, drawY, canvas);
		}

		hpGauge.drawCanvas(drawX, drawY, canvas);

		if( isDeath )
			deathMark.drawCanvas(drawX, drawY, canvas);	//死亡マークの描画
	}

	/**
	 * ジャンプモーションを設定
	 */
	void setMotionJump() {
		motionJumpCount = 4;
	}

	/**
	 * 攻撃時のモーションを設定
	 */
	void setMotionAtk() {
		// Facing up or down has no attack images, so the jump motion is used instead.
		if( direction != 0 && direction != 2 ) {	//攻撃モーションは左右向きしかない
			motionAtkDirection = direction;
			motionAtkCount = 6;
		}else {
			setMotionJump();	//上下はジャンプのモーション
		}
	}

	/**
	 * ダメージ時のモーションを設定
	 */
	void setMotionDmg() {
		// Knocks back opposite to the facing: facing 1 (right) gives 3, an offset to the left.
		motionDmgDirection = (direction + 2) % 4;
		motionDmgCount = 6;
	}
	
	/**
	 * hpを変化させる
	 * @param changeHp	変化させたい値
	 */
	void changeHp(int changeHp) {
		// Clamps to 0..maxHp: hp 30 with maxHp 100 and -50 gives 0, and +200 gives 100. Both HP
		// gauges and the label refresh on every call.
		int tempHp = hp;
		
		tempHp += changeHp;
		
		//0からmaxHpまでの間に収める
		if( tempHp <= 0 ) {
			tempHp = 0;
		}else if( tempHp > maxHp ) {
			tempHp = maxHp;
		}
		hp = tempHp;
		
		upDateGaugeHp();
	}

	/**
	 * hp関係のゲージの更新
	 */
	void upDateGaugeHp() {

		float persent = (float)hp / (float)maxHp;

		hpGauge.changeBarSize(persent);
		statusHpGauge.changeBarSize(persent);

		statusHpGaugeLabel.text = "HP: " + hp;
	}
	
	/**
	 * 指定percentのダメージを返す
	 * @param percent	hpmaxに対する割合
	 * @return			設定したhp分のダメージ値
	 */
	int getDamage(float percent) {
		// Fraction of maxHp truncated: 0.05 of 150 is 7.5, giving 7; used for auto heal and
		// poison.
		return (int)(maxHp * percent);
	}
	
	/**
	 * ダメージ量の算出
	 * @param attacker	攻撃者のユニット情報
	 * @param percent	ダメージに掛ける倍率	//攻撃スキルなどの時に割合アップ
	 * @return			ダメージ値
	 */
	int getDamage(DataUnit attacker) {
		return getDamage(attacker, 1.0f);
	}
	/**
	 * Example: atk 50, agi 30 against def 40 gives (100+30-40)*0.32 = 28.8; with maxHp 200 the
	 * range is 36..68, so 36 is used.
	 */
	int getDamage(DataUnit attacker, float percent) {
		//(atk*2 + agi - def) * 0.32 * 分散
		float damage = ((attacker.atk * 2 + attacker.agi) - def);

		damage = damage * 0.32f;

		float minDamage, maxDamage;
		//ダメージ最小、最大
		minDamage = maxHp * 0.18f;
		maxDamage = maxHp * 0.34f;

		//最小最大の範囲に収める

		if( damage < minDamage ){
			damage = minDamage;
		}else if( damage > maxDamage) {
			damage = maxDamage;
		}

		Random rnd = new Random();
		//バラツキ幅
		float hukumaxRand = 0.1f * damage;
		if( hukumaxRand < 2.0f ) {
			hukumaxRand = 2.0f;
		}
		
		float rand = rnd.nextInt((int)hukumaxRand);
		
		//50%の確率でマイナスになる
		if( rnd.nextInt(2) == 0 ) {
			rand = -rand;
		}

		damage += rand;

		if( damage < 1.0f )
			damage = 1.0f;

		damage = damage * percent;

		//ネズミ状態のダメージアップ処理
		if( attacker.stRat != 0  ) {
			// Scales with the attacker's missing HP: hp 40 of 100 gives 0.6, times 2 (or 3 when
			// stRat is 2) gives 1.2 (or 1.8). Values under 1 leave damage unchanged, so this never
			// lowers damage.
			float ratPer = 1.0f - (float)attacker.hp / (float)attacker.maxHp;  

			if( attacker.stRat == 2 )
				ratPer *= 3;
			else
				ratPer *= 2;
	
			if( ratPer >= 1.0f )
				damage = damage * ratPer;
		}

		return (int)damage;
	}

	//ダメージを表すラベルセット(ダメージによって色が変る)
	void setDmgLabelDMG(int dmg) { setDmgLabel(0, String.valueOf(-dmg));	}
	void setDmgLabelHEAL(int heal) { setDmgLabel(1, String.valueOf(heal)); }
	void setDmgLabelPOISON(int poison) { setDmgLabel(2, String.valueOf(-poison)); }
	void setDmgLabelRevive(int revive) { setDmgLabel(3, dmgLabelTextRevive[revive]); }	//復活
	void setDmgLabelFall() { 					//落ちた
		setDmgLabel(3, dmgLabelTextFall);
	}		
	
	/**
	 * The paint and stroke lists must each hold at least four entries; the text is centered at
	 * (80, 80) relative to the unit.
	 */
	private void setDmgLabel(int paintIdx, String strDmg) {

		DataDmgLabel dmgLabel = new DataDmgLabel();

		dmgLabel.paint = dmgLabelPaintList.get(paintIdx);
		dmgLabel.paintStroke = dmgLabelPaintStrokeList.get(paintIdx);

		dmgLabel.setTextCenter(strDmg, 80, 80);

		dmgLabelList.add(dmgLabel);
	}

	/**
	 * ダメージを表すラベルの描画
	 * @param canvas
	 */
	void drawDmgLabel(Canvas canvas) {
		DataDmgLabel dmgLabel;
		//ダメージラベルの描画
		for(int i = 0; i < dmgLabelList.size(); i++) {
			dmgLabel = dmgLabelList.get(i);
			// Each label sits 50 px above the one before; removing one pulls the later labels down
			// a slot on the next draw.
			dmgLabel.draw(drawX, drawY + i * -50, canvas);
			if( dmgLabel.isDelete ) {
				dmgLabelList.remove(i);
				// Stepping back keeps the next label from being skipped after the removal shifts
				// the list.
				i--;
			}
		}
	}

	/**
	 * act値を上昇させる
	 * @param elapsedTime	前回の更新からの経過時間
	 * @return				アクション可能値に達したか
	 */
	boolean upDateAct(long elapsedTime) {

		boolean isMax = false;

		// Only stop state 1 freezes the gauge; other values still fill it.
		if( stStop == 1 )
			return false;
			
		// Once at 1000 nothing changes until resetAct, so true is returned only on the update that
		// reaches the cap.
		if( actVal < 1000.0f ) {
			
			float addValue = actValPlus * elapsedTime;
			
			actVal += addValue;
			if( actValPlusTemp > 0.0f ) {
				actVal += actValPlusTemp;
				actValPlusTemp = 0;
			}

			if( actVal >= 1000.0f ) {
				actVal = 1000.0f;
				isMax = true;
			}
		
			if( isMy ) {
				actGauge.changeBarSize(actVal / 1000.0f);
			}
		}
		
		return isMax;
	}

	/**
	 * Updates actGauge for every unit, so the gauge must exist even for units that are not the
	 * player's own.
	 */
	void resetAct() {
		actVal = 0;
		actGauge.changeBarSize(0);
	}

	boolean isActMax() {
		return (actVal >= 1000);
	}

	/**
	 * Same fill rule as upDateAct, but stop state does not freeze it and the gauge is drawn only
	 * for the player's own unit.
	 */
	boolean upDateSkl(long elapsedTime) {
		boolean isMax = false;

		if( sklVal < 1000.0f ) {
			float addValue = sklValPlus * elapsedTime;

			sklVal += addValue;
			if( sklValPlusTemp > 0.0f ) {
				sklVal += sklValPlusTemp;
				sklValPlusTemp = 0;
			}

			if( sklVal >= 1000.0f ) {
				sklVal = 1000.0f;
				isMax = true;
			}
		
			if( isMy ) {
				statusSklGauge.changeBarSize(sklVal / 1000.0f);
			}
		}

		return isMax;
	}

	void resetSkl() {
		sklVal = 0;
		if( isMy )
			statusSklGauge.changeBarSize(0);
	}

	boolean isSklMax() {
		return (sklVal >= 1000);
	}

	/**
	 * 状態異常の更新
	 */
	void upDateBufDeBuf(long elapsedTime, GameMap map) {

		if( stAutoHeal == 1 ) {	//自動回復
			if( hp > 0 ) {
				// Accumulated milliseconds become heal ticks: 60 ms gives 60/25 = 2 ticks of 5%
				// each, then the counter resets to 0 and the remaining 10 ms is dropped.
				stAutoHealCount += elapsedTime;

				int num = stAutoHealCount / 25;

				if( num > 0 ) {
					changeHp(getDamage(0.05f) * num);

					stAutoHealCount = 0;
				}
			}
		}//自動回復

		if( stPoison != 0 ) {	//毒系の処理
			stPoisonCount += elapsedTime;

			// 65 ms per tick, with any remainder dropped when the counter resets; damage goes
			// through map.setDamage with kind 2.
			int num = stPoisonCount / 65;

			if( num > 0 ) {
				float poisonPer;
				if( stPoison == 2 )
					poisonPer = 0.10f;
				else
					poisonPer = 0.05f;

				map.setDamage(this, 2, getDamage(poisonPer) * num);

				stPoisonCount = 0;
			
				// Counts updates that dealt damage, not ticks, so a long update worth several
				// ticks uses up one of the five.
				stPoisonDmgCount++;
				if( stPoisonDmgCount >= 5 ) {
					stPoison = 0;
				}
			}
		}

		if( stStop != 0 ) {	//行動停止の状態異常
			stStopCount += elapsedTime;

			//行動停止時間の設定
			if( stStopCount > 300 ) {
				stStopCount = 0;
				stStop = 0;

				//行動停止のモーション
				setMotionJump();
			}
		}
	}

	/**
	 * JSONからプレイヤーのステータスをセットする
	 * @param inputJson	JSON
	 */
	synchronized void setStatusPlayer(String inputJson) {

		try {
			Util.log( "ステータス 結果 = " + inputJson );

			// Only the first successful parse applies; later calls are ignored.
			if( isInitStatus ) return;
				
			JSONObject jsn = new JSONObject(inputJson);//文字列データ→JSON形式に変換

			String work;

            if( !jsn.isNull("name") ) {
                work = jsn.getString("name");
                work = Util.encodeString(work);

                // Name is cut to its first 10 characters after Util.encodeString.
                if( work.length() > 10 ) {	//10文字に収まるように
                    name = work.substring(0, 10);
                }else {
                    name = work;
                }
            }
            if( !jsn.isNull("lv") ) {
                lv = jsn.getInt("lv");
            }
            if( !jsn.isNull("hp") ) {
                hp = jsn.getInt("hp");
                maxHp = hp;
            }
            if( !jsn.isNull("str") ) {
                atk = jsn.getInt("str");
            }
            if( !jsn.isNull("def") ) {
                def = jsn.getInt("def");
                defSave = def;
            }
            if( !jsn.isNull("agi") ) {
                agi = jsn.getInt("agi");
            }
            if( !jsn.isNull("char_id") ) {
                // Prefixed with "c" and with '-' replaced by '_', the form loadBitmapPlayerChr
                // expects.
                chrImgName = "c" + jsn.getString("char_id");
                chrImgName = chrImgName.replace("-", "_");
            }
            if( !jsn.isNull("ouen_str") ) {
                supportAtk = jsn.getInt("ouen_str");
            }
            if( !jsn.isNull("ouen_def") ) {
                supportDef = jsn.getInt("ouen_def");
            }
            if( !jsn.isNull("ouen_agi") ) {
                supportAgi = jsn.getInt("ouen_agi");
            }
            if( !jsn.isNull("item_str") ) {
                itemAtk = jsn.getInt("item_str");
            }
            if( !jsn.isNull("item_def") ) {
                itemDef = jsn.getInt("item_def");
            }
            if( !jsn.isNull("item_agi") ) {
                itemAgi = jsn.getInt("item_agi");
            }
            if( !jsn.isNull("hp_default") ) {
                defaultHp = jsn.getInt("hp_default");
            }
            if( !jsn.isNull("str_default") ) {
                defaultAtk = jsn.getInt("str_default");
            }
            if( !jsn.isNull("def_default") ) {
                defaultDef = jsn.getInt("def_default");
            }
            if( !jsn.isNull("agi_default") ) {
                defaultAgi = jsn.getInt("agi_default");
            }
            if( !jsn.isNull("deck") ) {
                deckInfo = jsn.getString("deck");
            }
            if( !jsn.isNull("game_id") ) {
                resultId = jsn.getInt("game_id");
            }
            if( !jsn.isNull("win_point") ) {
                winPoint = jsn.getInt("win_point");
            }
            
			isInitStatus = true;

		} catch (Exception e) {
            // Fields set before the exception stay set, and isInitStatus stays false, so a later
            // call can parse again.
            name = "ERROR";
        }
	
	}

	void loadBitmapPlayerChr(MainView mainView) {

		try {
			Bitmap wkBmp[] = null;
			Resources res =  mainView.activity.getResources();//getResources()でここのアプリのActivityのres情報を取得。
			// The sheet name uses the text between the first and second "c" of chrImgName: "c1_1"
			// gives "game_char_1_1".
			Bitmap baseBmd = BitmapFactory.decodeResource(res, mainView.activity.getId("game_char_" + chrImgName.split("c")[1], "drawable"));    //ドローアブルの中からとってきた。これで何のファイルかわかる。
			//Resource(res,id)はドローアブルを取り出す。
			int bitWidth = baseBmd.getWidth();//キャラの画像全体の幅
			int bitHeight = baseBmd.getHeight();//キャラの画像全体の高さ
			// The sheet is treated as a grid of 3 columns by 6 rows of equal chips.
			int bitChipWidth = bitWidth / 3;//横は3マス分に分けて画像1つ分の幅とする。
			int bitChipHeight = bitHeight / 6;//画像の高さは縦幅を6で割る。これで大きさが一定になる。

            //移動画像
            //キャラの移動を再現するPNG画像の処理

            //下
			wkBmp = createArrBmp(trimBitmap(baseBmd, 0, 0, bitChipWidth, bitChipHeight), //左切り出し
					trimBitmap(baseBmd, 0, 1, bitChipWidth, bitChipHeight));    //中央切り出し
			DataBitmap dataDown = new DataBitmap();
			dataDown.setBitmap(wkBmp);

            //右
			wkBmp = createArrBmp(trimBitmap(baseBmd, 1, 1, bitChipWidth, bitChipHeight), //左切り出し
					trimBitmap(baseBmd, 1, 2, bitChipWidth, bitChipHeight));    //中央切り出し
			DataBitmap dataRight = new DataBitmap();
			dataRight.setBitmap(wkBmp);

            //左
			wkBmp = createArrBmp(trimBitmap(baseBmd, 2, 2, bitChipWidth, bitChipHeight), //左切り出し
					trimBitmap(baseBmd, 3, 0, bitChipWidth, bitChipHeight));        //中央切り出し

			DataBitmap dataLeft = new DataBitmap();
			dataLeft.setBitmap(wkBmp);

            //上
			wkBmp = createArrBmp(trimBitmap(baseBmd, 4, 0, bitChipWidth, bitChipHeight), //左切り出し
					trimBitmap(baseBmd, 4, 1, bitChipWidth, bitChipHeight));        //中央切り出し

			DataBitmap dataUp = new DataBitmap();
			dataUp.setBitmap(wkBmp);


			//上下左右で取ってきた画像(データ)を向きの要素を持った配列に格納する。
			bmpDataMoveChr = new DataBitmap[4];
			// The four two-frame sets are indexed by direction in the order built here: row 1
			// columns 1-2, then row 2 column 2 with row 3 column 0, then row 0 columns 0-1, then
			// row 4 columns 0-1.
			bmpDataMoveChr[0] = dataRight;
			bmpDataMoveChr[1] = dataLeft;
			bmpDataMoveChr[2] = dataDown;
			bmpDataMoveChr[3] = dataUp;

            //攻撃画像
            //左
			Bitmap baseBmdAtk[] = new Bitmap[3];
			for (int ii = 0; ii < 3; ii++) {
				// Attack frames are three separate images named chrImgName plus "_2" to "_4", e.g.
				// "c1_1_2".
				baseBmdAtk[ii] = BitmapFactory.decodeResource(res, mainView.activity.getId(chrImgName + "_" + (ii + 2), "drawable"));
			}

			bmpDataAtkChrLeft = new DataBitmap();
			bmpDataAtkChrLeft.setBitmap(baseBmdAtk);

            //右・・・画像加工
			Bitmap baseBmdAtk2[] = new Bitmap[3];

			Matrix mtrx = new Matrix();
			// The right-facing frames are horizontal mirrors of the left ones, made with a -1 X
			// scale.
			mtrx.preScale(-1, 1);
			for (int ii = 0; ii < 3; ii++) {
				//Matrixによる画像の加工ポイントは、画像を反転にするというふうにMatrix内で設定して、その後Bitmap.createBitmapでそのままBitmapに設定するだけ。
				baseBmdAtk2[ii] = Bitmap.createBitmap(baseBmdAtk[ii], 0, 0, baseBmdAtk[ii].getWidth(), baseBmdAtk[ii].getHeight(), mtrx, true);
			}

			bmpDataAtkChrRight = new DataBitmap();
			bmpDataAtkChrRight.setBitmap(baseBmdAtk2);

		} catch (Exception e) {
			//読み込みに失敗したらデフォルトのキャラ画像にする
			chrImgName = "c1_1";

			loadBitmapPlayerChr(mainView);
		}
	}

	/**
	 * Row comes before column: (1, 2) crops from x = 2*width, y = 1*height.
	 */
	private Bitmap trimBitmap(Bitmap baseBmd, int bitCellY, int bitCellX, int bitChipWidth, int bitChipHeight) {
		return Bitmap.createBitmap(baseBmd, bitCellX * bitChipWidth, //切り出した位置X
				bitCellY * bitChipHeight, //切り出した位置Y
				bitChipWidth, //切り出す幅
				bitChipHeight); //切り出す高さ
	}

	/**
	 * Drops the bitmaps and nulls the fields, so the drawing methods must not run afterwards;
	 * statusIconList must be non-null here.
	 */
	void doRelease() {

		if( bmpDataAtkChrLeft != null ) {
			bmpDataAtkChrLeft.doRelease();
			bmpDataAtkChrLeft = null;
		}

		if( bmpDataAtkChrRight != null ) {
			bmpDataAtkChrRight.doRelease();
			bmpDataAtkChrRight = null;
		}

		if( bmpDataMoveChr != null ) {
			for( DataBitmap bmpData : bmpDataMoveChr) {
				bmpData.doRelease();
			}
			bmpDataMoveChr = null;
		}

		if( statusChrImgView != null ) {
			statusChrImgView.setImageDrawable(null);
			statusChrImgView = null;
		}

		for( ImageView icon : statusIconList ) {
			icon.setImageDrawable(null);
		}
	}

	/**
	 * The varargs array itself is the result, giving a two-frame array from two chips.
	 */
	private Bitmap[] createArrBmp(Bitmap... bmps) {
		return bmps;
	}

}
