/*
 * Holds the state of one unit on the battle field: its position, stats, status effects, connection
 * data and the images and labels that draw it. The kind field is compared with the PLAYER, ENEMY
 * and G_ constants, and a gimmick is drawn through drawGimmickImg instead of the character layers.
 * The draw methods each add the scroll offset to x and y and paint one layer: back effects, the
 * character, the info panel, damage labels and talk bubbles. Several counters are timers that
 * count down by one on each draw call, so their values are measured in draw calls.
 */
package jp.peldavio.crashmulti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.net.InetAddress;
import java.util.ArrayList;

public class DataUnit {
	// キャラクター処理関連
	static final int MOTION_JUMP = 1; //ジャンプモーション
	/**
	 * Values stored in kind; drawChrImg tints only units whose kind equals ENEMY.
	 */
	static final int PLAYER = 0;
	/**
	 * Set to 18 by setMotion and counted down by drawChrImg, which lifts the image while it is
	 * above zero.
	 */
	private int mJumpMotionCount; //ジャンプモーション回数
	float x; //X座標
	float y; //Y座標
	float width; //画像幅
	float height; //画像高さ
	/**
	 * Reused by isTouchScroll so a touch test does not create a new rectangle on each call.
	 */
	private RectF mChrRect; //タッチ判定用領域
	RectF panelAtkRect; //左側攻.撃力表示
	RectF panelAtkRect2; //左側攻.撃力表示
	private RectF mMoveRect;
	// 受信側_ユニット移動関連
	int moveCount; //動き処理フレーム時間
	/**
	 * Used by getMoveRect, getCenterX and getCenterY, whereas getRect and the draw methods use x
	 * and y.
	 */
	int movePosX; //受信側_X移動位置
	int movePosY; //受信側_Y移動位置
	int movePowerX; //受信側_X移動計算値
	int movePowerY; //受信側_Y移動計算値
	// 滑り処理関連
	float cpuSlideX; //CPU滑り立ち位置補正用X
	float cpuSlideY; //CPU滑り立ち位置補正用Y
	int cpuSlideCount; //CPU滑り開始処理用カウンタ
	float cpuSlidePowerX; //移動方向
	float cpuSlidePowerY; //移動方向
	// 吹き飛ばし処理関連
	int hitMovePowerX; //吹き飛ばし時用移動量
	int hitMovePowerY; //吹き飛ばし時用移動量
	int hitMoveCount; //吹き飛ばし処理タイマー
	int hitWallCount; //壁処理時固定カウンタ
	int hitGimmickCount; //ギミック処理時固定カウンタ
	int[][] hitChrCount; //キャラ処理時固定カウンタ
	DataUnit hitMoveUser; //吹き飛ばし後倒れる処理用対象
	boolean isHitMove;
	boolean isHitMoveJudgment;

	// 位置繰り返し補正関連
	private boolean mMyIdxImgControl; //+-繰り返し用フラグ
	private int mMyIdxImgAdjustY; //上下補正値
	// ユニットデータ
	int kind;
	int idx;
	int mvpDmg; //MVPオーラON値
	int mvpItem; //MVPオーラON値
	int userId;
	InetAddress inetAddress;
	int portNum;
	int portNumReceive;

  //通信切断時ユニット別リスト保持用
  //(通信再開時も切断時リストへ保持用)
  int sendDataIdx;
  int receiveDataIdx;
  ArrayList<DataSend> sendDataList;
  ArrayList<DataSend> reDataList;
  int talkSendIdx; //会話受信テキスト内容参照用

  String name;
  String deckInfo;
	DataLabel nameLabel;

  boolean isConnect; //通信切断時フラグ
	int connectDelayCount; //通信再接続時用仮カウンタ
  // 通信データ
  boolean isDisconnect; //ユニット別通信切断確認フラグ

	boolean isMy;
	boolean isCPU;
	boolean isEnemyAiOrder; //敵AI感関連処理フラグ
	boolean isAction;
	int isBattleAction; //戦闘アクション系処理一時保持ライン
	int isSklUse; //スキル発動処理ライン
	boolean isDeath;
	boolean isDel;
	boolean isRelayServer;
	boolean isPortChange;
	float damageRate; //CPU判断基準

  //スキル発動UI関連
	DataImg sklFlashImg; //スキル発動時アニメ

  //チェイン構え処理関連
	Paint chainPaint; //チェインパス描画用ペイント
	Path chainPath;
	boolean isChainStart;
	float chainSaveX; //ST準備構えUI参照位置X
	float chainSaveY; //ST準備構えUI参照位置Y
	/**
	 * While above zero, drawBack draws chainDrawPath with chainPaint and lowers this by one on
	 * each call.
	 */
	int chainDrawCount; //ST準備構えパス描画数
  Path chainDrawPath; //チェイン<<参照元
  Paint deathPaint; //死亡時UIペイント
  DataImg chrImg;
	DataImg ballImg;
	String chrImgName;
	boolean[] isChainUnit;
	int isCommandSelect; //コマンド選択確定時表示参照

  DataLabel commandSelectedLabel; //コマンド選択完了時表示

  DataArrow arrow;
	Paint paintRedEnemy;
	DataLabel cpuLabel;
	DataLabel deathLabel;
  DataLabel missionSuccessLabel;
	boolean isMissionSuccess;
	DataLabel disconnectLabel; //通信切断時ラベル
	Paint  chrCirclePaintStroke; //飛ばし合い対象円UI用ペイント

  DataGauge hpGauge;
	int maxHp;
	int hp;
	DataGauge actGauge;
	int agi;
	float actVal;
	float actValPlus;
	float sklVal;
	float sklValPlus;
	int missionTargetIdx;
	DataCommand saveCommand;
	DataImg myIdxImg;
	int atk, def, downDef, supportAtk, supportDef, supportAgi, itemAtk, itemDef, itemAgi;
	DataImg iconDark1;
	DataImg iconDark2;
	DataImg iconPoison1;
	DataImg iconPoison2;
	DataImg iconRevive1;
	DataImg iconRevive2;
	DataImg iconRat1;
	DataImg iconRat2;
	DataImg iconChange;
	DataImg iconActSpdUp;
	DataImg iconDefDown;
	DataImg iconStop;
	DataImg talkBackImg;
	DataImg itemTalkBackImg;
	DataImg itemTalkIconImg;
	DataLabel talkLabel;
	String globalIp;
	String localIp;
	boolean isReceiveShareData;
	boolean isReceiveShare1;
	boolean isReceiveShare2;
	boolean isInit; //補正処理最低一回通過処理確認
	ArrayList<DataAction> actionList;
	ArrayList<DataDmgLabel> dmgLabelList;
	int dmgHit;
	int reviveResult;
	int talkTextIdx;
	static final int ENEMY = 1;
	static final int G_MOVE_DOWN = 4;
	static final int G_MOVE_UP = 5;
	static final int G_BARREL = 3;
	static final int G_FIRE = 8;
	static final int G_TREE = 2;
	static final int G_ATK = 9;
	static final int G_TOGE = 6;
	static final int G_BOMB = 10;
	static final int G_LIFE = 7;
	static final int G_LASER_VERTICAL = 11;
	static final int G_LASER_HORIZONTAL = 12;
	static final int G_LASER_JUJI = 13;
	static final int G_LASER_CROSS = 14;
	static final int G_X_WARP = 15;
	static final int G_Y_WARP = 16;
	static final int G_XY_WARP = 17;
	static final int G_BOUND = 18;
	static final int G_STOP = 19;
	static final int G_DEF = 20;
	int barrelChangeCount;
	boolean isDefDown;
	boolean haveRevive;
	boolean haveRevive2;
	int darkCount;
	int poison;
	int poisonCount;
	int revive;
	int warpCount;
	int rat;
	int talkCategory;
	boolean isStop;
	boolean isWarp;
	int change;
	int actSpdUp;
  int talkCount;
	int itemTalkCount;
	DataUnit warpOut;
	int dark;
	boolean isHidden;
	DataUnit poisonUser;
	ArrayList<Integer> itemNumList;

	/**
	 * Sets numbers and flags to defaults. Images, labels, gauges, paints and lists stay null and
	 * must be assigned before the draw methods that use them without a null check.
	 */
	DataUnit() {
		mChrRect = new RectF();
		name = "Unknown";
		deckInfo = "";
		kind = 0;
		mMoveRect = new RectF();
		cpuSlideX = 0;
		cpuSlideY = 0;
		cpuSlideCount = 0;
		cpuSlidePowerX = 0;
		cpuSlidePowerY = 0;
		hp = 0;
		agi = 0;
		actVal = 0;
		actValPlus = 0;
		sklVal = 0;
		sklValPlus = 0;
		missionTargetIdx = 0;
		talkTextIdx = 0;
		atk = 0;
		def = 0;
		downDef = 0;
		supportAtk = 0;
		supportDef = 0;
		supportAgi = 0;
		itemAtk = 0;
		itemDef = 0;
		itemAgi = 0;
		isReceiveShareData = false;
		reviveResult = 0;
		barrelChangeCount = 0;
		isDefDown = false;
		haveRevive = false;
		haveRevive2 = false;
		darkCount = 0;
		poison = 0;
		poisonCount = 0;
		warpCount = 0;
		rat = 0;
		talkCategory = 0;
		isStop = false;
		change = 0;
		actSpdUp = 0;
		talkCount = 0;
		itemTalkCount = 0;
		dark = 0;
		isHidden = false;

		movePosX = 0;
    isPortChange = false;
		isDeath = false;
		isInit = false;
    moveCount = 0;
    movePowerX = 0;
		movePowerY = 0;
    isWarp = false;
    idx = 0;
    isMy = false;
    isAction = false;
    maxHp = 0;
    x = 0;
    y = 0;
    width = 0;
    height = 0;
    hp = 0;
  }

  void drawBack(int cameraScro, float scroX, float scroY, Canvas canvas) {
    float x = this.x + scroX;
    float y = this.y + scroY;

    //ST構え処理
    if (chainDrawCount > 0) {
      chainDrawCount--; //カウントダウン
      canvas.drawPath(chainDrawPath, chainPaint); //チェインパス描画
    }

    //スキル発動UI
		if (isSklUse == 1) {
      sklFlashImg.draw(cameraScro, x, y, canvas); //スキル発動アニメ画像
    }

    //矢印画像
		if (!isDeath && !isAction) {
			arrow.draw(x, y, canvas);
		}
	}

  void drawChrImg(float scroX, float scroY, Canvas canvas) {
    float x = this.x + scroX;
    float y = this.y + scroY;
    // キャラクター画像描画
		if (mJumpMotionCount > 0) {
			int y2 = mJumpMotionCount;
			mJumpMotionCount--;
			if (y2 > 9) {
				y2 -= 10;
			}
			y -= y2 * 2;
		}

		// A dead or stopped unit is drawn with deathPaint. An enemy gets the red paint, and any
		// other unit is drawn with no paint.
		if ((!isDeath) && (!isStop)) {
			if (kind == ENEMY) {
				chrImg.draw(x, y, canvas, paintRedEnemy);
			} else {
				chrImg.draw(x, y, canvas, null);
			}
		} else {
			chrImg.draw(x, y, canvas, deathPaint);
		}

		ballImg.draw(x, y, canvas, null);

		// The circle is centred 32 px right and 32 px down from the corner, with radius 48. It
		// does not depend on width or height.
		canvas.drawCircle(x + 32, y + 32, 48, chrCirclePaintStroke);
	}

  void drawInfo(float scroX, float scroY, Canvas canvas) {
    float x = this.x + scroX;
    float y = this.y + scroY;
    // 攻体力ゲージ
		actGauge.draw(x, y, canvas);
		if (isCPU) {
			cpuLabel.draw(x, y, canvas);
		}
		hpGauge.draw(x, y, canvas);

		// 詳細パネル
		nameLabel.draw(x, y, canvas);
		// Status icons run left to right, and each icon shown moves the next one 20 px right. With
		// dark 2 and poison 1, the dark icon sits at x and the poison icon at x+20. Values other
		// than the ones tested show no icon.
		int iconPosXPlus = 0;
		if (dark == 1) {
			iconDark1.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		} else if (dark == 2) {
			iconDark2.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (poison == 1) {
			iconPoison1.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		} else if (poison == 2) {
			iconPoison2.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (revive == 1) {
			iconRevive1.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		} else if (revive == 2) {
			iconRevive2.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (rat == 1) {
			iconRat1.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		} else if (rat == 2) {
			iconRat2.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (change == 1) {
			iconChange.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (actSpdUp == 1) {
			iconActSpdUp.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (isDefDown) {
			iconDefDown.draw(x + iconPosXPlus, y, canvas);
			iconPosXPlus += 20;
		}
		if (isStop) {
			// The stop icon is the last one, so the offset is not moved after it.
			iconStop.draw(x + iconPosXPlus, y, canvas);
		}

		// At most one status label is shown, chosen in this order: disconnected, dead, command
		// chosen (only while not acting), mission success.
		if (isDisconnect) {
			disconnectLabel.draw(x, y, canvas); //切断
    }else if (isDeath) {
      //死亡時表示
			deathLabel.draw(x, y, canvas);
    } else if (!isAction && isCommandSelect == 1) {
      //コマンド設定時表示
      commandSelectedLabel.draw(x, y, canvas);
		} else if(isMissionSuccess) {
      missionSuccessLabel.draw(x, y, canvas);
		}

		// Makes the marker bob. The offset rises by one on every second call and wraps from 7 to
		// 0, so it runs through 1 to 6 and then 0. Each value is held for two calls, giving a
		// cycle of 14 calls.
		if (myIdxImg != null) {
			mMyIdxImgControl = !mMyIdxImgControl; //上下+-調整
			if (mMyIdxImgControl) {
				mMyIdxImgAdjustY ++;
				if (mMyIdxImgAdjustY > 6) {
					mMyIdxImgAdjustY = 0;
				}
			}
			myIdxImg.draw(x, y + mMyIdxImgAdjustY, canvas);
		}
  }

	void drawDmgLabel(float scroX, float scroY, Canvas canvas) {
		float x = this.x + scroX;
		float y = this.y + scroY;
		for (int i = 0; i < dmgLabelList.size(); i++) {
			DataDmgLabel dmgLabel = dmgLabelList.get(i);
			// Each later label is drawn 34 px higher; index 2 is drawn 68 px above the unit.
			int addY = -34 * i;
			dmgLabel.draw(x, y + addY, canvas);

			// A label marked for deletion is still drawn on this call and removed afterwards. When
			// a label of kind 2 is removed, dmgHit is cleared.
			if (dmgLabel.isDelete) {
				if (dmgLabel.kind == 2) {
					dmgHit = 0;
				}
				dmgLabelList.remove(i);
				// Stepping back keeps the label that moved into this index from being skipped.
				i --;
			}
		}
	}

	//メッセージ表示
  void drawTalk(float scroX, float scroY, Canvas canvas) {
		// Each bubble shows while its counter is above zero and lowers it on each call. The item
		// bubble is drawn first, so a speech bubble covers it.
		if (itemTalkCount > 0) {
			itemTalkCount --;
			float x = this.x + scroX;
			float y = this.y + scroY;
			itemTalkBackImg.draw(x, y, canvas);
			itemTalkIconImg.draw(x, y, canvas);
		}

		if (talkCount > 0) {
			talkCount --;
			float x = this.x + scroX;
			float y = this.y + scroY;
			talkBackImg.draw(x, y, canvas);
			talkLabel.draw(x, y, canvas);
		}
	}

	/**
	 * The isStop parameter hides the field of the same name and is passed on to the animation.
	 * Unlike drawInfo, the name label is optional here.
	 */
	void drawGimmickImg(boolean isStop, float scroX, float scroY, Canvas canvas) {
		float x = this.x + scroX;
		float y = this.y + scroY;
		chrImg.drawAnimation(isStop, x, y, canvas);
		if (nameLabel != null) {
			nameLabel.draw(x, y, canvas);
		}
	}

  void setPos(float x, float y) {
    // 位置
		this.x = x;
    this.y = y;
  }

	void setSize(float width, float height) {
    // キャラクターサイズ
		this.width = width;
    this.height = height;
  }

  /**
	 * 対象ユニット領域内スクロール処理関連
	 */
	boolean isTouchScroll(float scroX, float scroY, PointF startPt, PointF nowPt) {
		mChrRect.left = x + scroX;
		mChrRect.top = y + scroY;
		mChrRect.right = x + width + scroX;
		mChrRect.bottom = y + height + scroY;
		return (mChrRect.contains(startPt.x, startPt.y)
				&& mChrRect.contains(nowPt.x, nowPt.y));
  }

	void setMotion(int type) {
    // モーション
    switch (type) {
      case MOTION_JUMP:
			// A dead unit ignores the jump. Calling this during a jump restarts the count at 18.
			if (!isDeath) {
				mJumpMotionCount = 18;
			}
			break;
    }
  }

	/**
	 * Returns a new rectangle in field coordinates, with no scroll added.
	 */
	RectF getRect() {
		RectF rect = new RectF();
		rect.left = x;
		rect.top = y;
		rect.right = x + width;
		rect.bottom = y + height;
		return rect;
  }

	RectF getMoveRect() {
		RectF rect = new RectF();
		rect.left = movePosX;
		rect.top = movePosY;
		rect.right = movePosX + width;
		rect.bottom = movePosY + height;
		return rect;
	}

	/**
	 * Uses the move position. For example, movePosX 100 and width 64 give 132.
	 */
	float getCenterX() {
		return movePosX + width / 2;
  }

  float getCenterY() {
		return movePosY + height / 2;
  }

	/**
	 * Releases only the images, gauges and arrow that are not null. An exception from one release
	 * stops the ones after it.
	 */
	void release() throws Exception {
    // 画像解放
		if (chrImg != null) {
      chrImg.release();
    }
    if (ballImg != null) {
      ballImg.release();
    }
		if (hpGauge != null) {
      hpGauge.release();
    }
		if (actGauge != null) {
      actGauge.release();
    }
		if (myIdxImg != null) {
			myIdxImg.release();
		}
		if (arrow != null) {
			arrow.release();
		}
  }
}
