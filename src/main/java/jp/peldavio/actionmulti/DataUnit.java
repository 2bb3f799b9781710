package jp.peldavio.actionmulti;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;

class DataUnit extends TETDataUnit {

	/** 攻撃ディレイ */
	int atkDelay;

	/** ジャンプの可能回数 */
	int jumpUseNum;

	/** ジャンプ取り消し */
	boolean landingCheckFlag;

	/** 行動状態  true=生存 false=敗北 */
	boolean isAction;

	/** 削除フラグ */
	boolean isDelete;

	/** コマンド種類の退避 */
	int cmdKindSave;

	/** 着地モーション判定用フラグ */
	boolean landingFlag;

	/** アクションリスト */
	ArrayList<DataAction> actionList = new ArrayList<>();

	/** ジャンプ力 */
	float jumpPower;

	/** 降下パワー */
	float downPower;

	/** X移動パワー */
	float movePowerX;
	/** Y移動パワー */
	float movePowerY;

	/** 次の位置の格納 */
	float nextBaseX, nextBaseY;

	/** X移動パワーの時間 */
	int movePowerXCount;

	/** ジャンプパワーの時間 */
	int jumpPowerCount;

	/** ジャンプパワーの再変化待ち */
	int jumpPowerResetWaitCount;

	/** 再トライフラグ */
	boolean reTryFlag;

	/** 再トライ回数 */
	int reTryCount;

	/** 再トライ間隔数 */
	int reTryNum;

	/** 壁に張り付いてる状態 1=右 2=左 */
	int wallLandingState;

	/** 壁に張り付いてるかチェック 1=右 2=左 */
	int wallLandingCheckState;

	/** 氷床面乗っている時間 11=上に乗った直後 10以下=持続ループ */
	private int iceLandingCount;

	/** ダメージ移動パワーX */
	private float hitMovePowerX;
	/** ダメージ移動パワーY */
	private float hitMovePowerY;
	/** ダメージ移動パワーの時間 */
	private int hitMoveCount;

	/** ワープ状態フラグ */
	boolean isWarp;
	/** ワープカウント */
	private int warpCount;
	/** ワープ始点 */
	private DataGmk warpStart;
	/** ワープ終点 */
	private DataGmk warpEnd;

	/** 技による上げ下げフラグ */
	private int moveUpCount;
	private int moveDownCount;

	/** 関係イベント 待ち時間 */
	int eSklComboFlag;

	/** 関係イベント 個別 送信イベント種類 */
	int sendEventNum;
	/** 関係イベント 個別 送信イベント識別番号 */
	int sendEventIdx;
	/** 関係イベントバックアップ 個別 送信イベント識別番号 */
	int sendEventIdxSave;
	/** 関係イベント 個別 送信攻撃種類 */
	int sendAtkIdx;
	/** 関係イベントバックアップ 個別 送信攻撃種類 */
	int sendAtkIdxSave;
	/** 関係攻撃 個別 送信攻撃番号 */
	int sendAtkNum;

	/** CPU用AI ターゲット対象指定 */
	DataUnit cpuAiTarget;
	/** CPU用AI ターゲット切り替えタイミング */
	int cpuAiTargetChangeCount;
	/** CPU用AI キャラターゲット攻撃後経過時間 */
	int cpuAiAtkNextCount;
	/** CPU用AI 行動状態リセット時間 */
	int cpuAiSklStateCount;
	/** CPU用AI 移動方向転換時間 */
	int cpuAiMoveReverseCount;
	/** CPU用AI お話し経過時間 */
	int cpuAiAbsTalkCount;
	/** CPU用AI お話しカテゴリー種類 */
	int cpuAiTalkCategorySave;
	/** CPU用AI お話しインターバル */
	int cpuAiTalkInterval;
	/** CPU用AI お話しメッセージ */
	int cpuAiTalkMsgSave;

	/** 基準ベースサイズ */
	private RectF hitRectBase;

	/**
	 * コンストラクタ
	 *
	 */
	DataUnit() {
		chainUnitFlag = new boolean[8];
		sendDmgLabelIdx = new int[8];
		sendDmgLabelNum = new int[8];
	}

	/**
	 * キャンバスに描画 content:キャンバス
	 */
	void drawUnit(boolean flag, Canvas canvas) {
		float xPos = baseX;
		float yPos = baseY;
		// 戦闘中
		drawSklFlash(xPos, yPos, flag, canvas);	// スキル点灯画像
		drawChrPick(xPos, yPos, canvas);		// 選択キャラカーソル
		// The character animates only while jumpPower is 0.
		drawChr(xPos, yPos, flag && (jumpPower == 0), canvas);			// キャラ画像表示
		drawShield(xPos, yPos, canvas);			// 攻撃時シールド表示
		drawTargetMark(xPos, yPos, canvas);		// ターゲット表示
		drawGauge(xPos, yPos, canvas);			// ゲージ表示
		drawInfoLabel(xPos, yPos, canvas);		// 各種種類のチャット表示
		drawInfoLabel(xPos, yPos, canvas);		// 各種種類のチャット表示
		drawIcon(xPos, yPos, canvas);			// アイコン表示
		drawMissionLabel(xPos, yPos, canvas);	// 各種ミッション表示
	}

	/**
	 * 画像をジャンプ用にセット
	 */
	void jumpImgFix() {
		bmpDataMove[3].setBmpIdx(0);	// 上ジャンプ用画像に差し替え
		bmpDataMove[1].setBmpIdx(0);	// 上ジャンプ用画像に差し替え
	}

	@Override
	protected void setBaseSize(float baseSize) {
		super.setBaseSize(baseSize);
		hitRectBase = new RectF(0, 0, baseSize, baseSize);
	}

	/**　現在のヒット範囲 */
	RectF hitRect() {
		return hitRect(baseX, baseY);
	}
	/** 次回のヒット範囲 */
	private RectF hitRectNext() {
		return hitRect(nextBaseX, nextBaseY);
	}
	private RectF hitRect(float x, float y) {
		// Returns a copy, so callers may widen or move it without changing hitRectBase.
		RectF rect = new RectF(hitRectBase);
		rect.offsetTo(x, y);
		return rect;
	}


	/**
	 * 移動処理の開始
	 */
	void moveUpDateStart() {
		// All movement builds up in nextBase and is committed only in moveUpDateEnd. Until then,
		// hitRectNext gives the position being tested.
		nextBaseX = baseX;
		nextBaseY = baseY;

		// The speed change scales the powers before they are added this frame.
		moveSpdChange();

		// 攻撃による吹き飛び処理
		if (movePowerXCount > 0) {
			movePowerXCount--;
			nextBaseX += movePowerX;
		}

		// Y座標の移動
		nextBaseY += movePowerY;
		// ダメージによる吹き飛び処理
		if (hitMoveCount > 0) {
			hitMoveCount--;
			nextBaseX += hitMovePowerX;
			nextBaseY += hitMovePowerY;
		}

		if (isWarp) {
			upDateWarpMove();
		}
	}


	/**
	 * 移動処理の終了
	 */
	void moveUpDateEnd() {
		// 座標の更新 countの更新
		baseX = nextBaseX;
		baseY = nextBaseY;

		// ダメージX移動パワー減退処理
		if (movePowerXCount < 20) moveRate(movePowerXCount < 8 ? 0.5f : 0.8f);

		// ダメージ移動パワー減退処理
		if (hitMoveCount < 25) hitMoveRate(hitMoveCount < 10 ? 0.5f : 0.8f);

		iceLandingUpDate();
	}

	/**
	 * 氷床に乗っているフラグ
	 */
	boolean iceLandingFlag() {
		return iceLandingCount > 0;
	}
	/**
	 * 氷床に乗った時の処理
	 */
	void iceLandingSet() {
		// Stays true for 11 moveUpDateEnd calls unless it is set again.
		iceLandingCount = 11;
	}
	/**
	 * 氷床に乗っている更新処理
	 */
	private void iceLandingUpDate() {
		if (iceLandingCount > 0) {
			iceLandingCount--;
		}
	}

	/**
	 * ダメージ移動処理 0=上 1=右 2=下 3=左
	 */
	void hitMoveSet(int moveNum) {
		switch (moveNum) {
		case 0:	hitMoveSet(0, -130, 13); break;		// ダメージ移動パワー変化
		case 1:	hitMoveSet(130, 0, 13);break;
		case 2:	hitMoveSet(0, 130, 13);break;
		case 3:	hitMoveSet(-130, 0, 13);break;
		default:
		}
	}
	void hitMoveSet(float moveX, float moveY, int moveCount) {
		hitMovePowerX = moveX;
		hitMovePowerY = moveY;
		hitMoveCount = moveCount;
	}


	/**
	 * 上昇移動処理
	 */
	void moveUp() {
		moveDownCount = 0;
		// int *= float truncates, so 7 × 1.1 stays 7. Counts under 10 are not lengthened.
		movePowerXCount *= 1.1f;
		hitMoveCount *= 1.1f;
		// Rising and falling exclude each other, and each one clears the other's count.
		moveUpCount = 200;
	}
	/**
	 * 降下移動処理
	 */
	void moveDown() {
		moveUpCount = 0;
		movePowerXCount *= 0.3f;
		hitMoveCount *= 0.3f;
		moveDownCount = 100;
	}

	/**
	 * 移動パワーのスピード の可変
	 */
	private void moveSpdChange () {
		if (moveUpCount > 0) {			// カウントが0以上存在する場合
			moveUpCount--;
			moveRate(1.3f);
			hitMoveRate(1.3f);
		} else if (moveDownCount > 0) {	// 攻撃による下方向の移動止め
			moveDownCount--;
			moveRate(0.4f);
			hitMoveRate(0.4f);
		}
	}

	/**
	 * 移動パワーの変化
	 */
	private void moveRate(float rate) {
		float pX = movePowerX * rate;
		float pY = movePowerY * rate;
		// A scaled value above 100 on either axis is rejected whole. For example, 130 × 0.8 = 104
		// is skipped and keeps 130, while 130 × 0.5 = 65 is accepted.
		if (Math.abs(pX) > 100 || Math.abs(pY) > 100) return;	// 移動パワーが規定値を越えていた場合
		movePowerX = pX;	// 攻撃移動パワーの変化
		movePowerY = pY;
	}

	/**
	 * ダメージによる移動パワーの変化
	 */
	private void hitMoveRate(float rate) {
		float pX = hitMovePowerX * rate;
		float pY = hitMovePowerY * rate;
		if (Math.abs(pX) > 100 || Math.abs(pY) > 100) return;	// 移動パワーが規定値を越えていた場合
		hitMovePowerX = pX;
		hitMovePowerY = pY;
	}

	/**
	 * ワープ設定
	 */
	void setWarp(DataGmk gmkStart, DataGmk gmkEnd) {
		// Calls made during a warp are ignored, so a warp cannot be restarted midway.
		if (isWarp) return;
		warpFitPos(gmkStart);
		warpStart = gmkStart;
		warpEnd = gmkEnd;
		warpCount = 0;
		isWarp = true;
	}

	/**
	 * ワープ移動処理
	 */
	private void upDateWarpMove() {
		// Warp timeline: frames 0–14 hold the unit on the start gimmick, frame 15 moves it to the
		// end gimmick, and frames 16–19 change nothing. From frame 20 the warp ends once the next
		// hit rect leaves the end gimmick.
		int moveCount = warpCount++;
		if (moveCount < 15) {
			warpFitPos(warpStart);
		} else if (moveCount == 15) {
			warpFitPos(warpEnd);
		} else if (moveCount >= 20) {
			if (!RectF.intersects(hitRectNext(), warpEnd.hitRect())) {
				isWarp = false;
			}
		}
	}

	// ワープ位置調整
	private void warpFitPos(DataGmk gmk) {
		// Centres the unit on the gimmick, then moves it 10 down. A 120 gimmick and a 100 unit
		// give an offset of 10 across and 20 down.
		float baseDif = (gmk.baseSize - baseSize) / 2;
		nextBaseX = gmk.baseX + baseDif;
		nextBaseY = gmk.baseY + baseDif + 10;	// 少し下に
	}

	@Override
	protected void doRelease() {
		super.doRelease();
	}

}
