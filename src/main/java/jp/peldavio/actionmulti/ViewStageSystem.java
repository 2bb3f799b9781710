/*
 * Builds, encodes and runs the shared play field of a grid-based multiplayer action stage, and
 * draws its overlay. createStageData randomly generates a ground height for each column and a
 * sparse grid of gimmick codes, and encodes both as text. setStageData decodes that text into
 * ground blocks, gimmick objects, the minimap and unit start positions, then loads gimmick bitmaps
 * on a background thread. During play, attacks in atkDataList are tested against gimmicks and
 * units, chain counters and log labels are updated, and units touching gimmicks trigger bounces,
 * damage, pickups and warps. blockMapData, gmkAllArr and gmkBmpArr are shared between these paths,
 * and atkDataList and gmkAllArr are locked where the loader thread touches them.
 */
package jp.peldavio.actionmulti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewStage;

/**
 * ステージを構成するの描画部分。
 */
abstract class ViewStageSystem extends TETViewStage {

	/** 画面下の黒塗り部分 */
	private static final int blackGroundHeight = 1120;
	/**
	 * Paint and rect for the black strip drawn under the play area; both are built in
	 * blackGroundInit, so blackGroundDraw needs initView to have run first.
	 */
	private Paint blackGroundPaint;
	private Rect blackGroundRect;

	/** ステージデータの区切り文字 */
	protected static final String DATA_TAG = "DT";

	/** マス目サイズ */
	public static final int CELL_SIZE = 144;

	/** MAP上のマスの数 */
	protected static final int AREA_ROW = 25;
	protected static final int AREA_COL = 40;
	
	/** プレイエリアのサイズ */
	protected static final int AREA_WIDTH = AREA_COL * CELL_SIZE;
	protected static final int AREA_HEIGHT = AREA_ROW * CELL_SIZE;
	
	/** 攻撃データ用ビットマップ */
	private Bitmap atkImgLineAtk;
	private Bitmap atkImgLaser;
	
	/** ダメージ計算用 */
	protected static final float DMG_RATE_GMK_TOGE = 0.006f;
	/**
	 * Rates passed to tetBattle's HP-rate calls: spikes, fire, bomb panels and laser panels damage
	 * by their rate, and DMG_RATE_GMK_LIFE is the heal rate of the life pickup.
	 */
	protected static final float DMG_RATE_GMK_FIRE = 0.008f;
	protected static final float DMG_RATE_GMK_BOMB = 0.011f;
	protected static final float DMG_RATE_GMK_LIFE = 0.3f;
	protected static final float DMG_RATE_GMK_LASER = 0.015f;
	
	/** 攻撃データのリスト */
	private ArrayList<DataAtk> atkDataList = new ArrayList<DataAtk>();
	
	/** ステージ上の全ギミック */
	protected ArrayList<DataGmk> gmkAllArr = new ArrayList<DataGmk>();
	
	/** ギミックの種類を表す番号たち */
	private static final int GMK_TREE = 1;
	/**
	 * Kind numbers also index gmkBmpArr and form the low two digits of encoded map cells; codes of
	 * 100 or more carry a barrel content type in the hundreds digit.
	 */
	private static final int GMK_BARREL = 2;
	private static final int GMK_SPD_DOWN = 3;
	private static final int GMK_SPD_UP 	= 4;
	private static final int GMK_TOGE = 5;
	private static final int GMK_LIFE = 6;
	private static final int GMK_FIRE = 7;
	private static final int GMK_ATK_UP = 8;
	private static final int GMK_BOMB = 9;
	private static final int GMK_LASER_V = 10;
	private static final int GMK_LASER_H = 11;
	private static final int GMK_LASER_J = 12;
	private static final int GMK_LASER_C = 13;
	private static final int GMK_WARP = 14;
	private static final int GMK_BOUND = 15;
	private static final int GMK_STOP = 16;
	private static final int GMK_ICE = 17;
	private static final int GMK_DEF_UP = 18;
	private static final int GMK_BLOCK = 19;
	private static final int GMK_BLOCK_FALL = 20;
	private static final int GMK_BLOCK_FIRE = 21;

	/** ステージに登場すうギミックたちを検索しやすい形で保存 */
	private ArrayList<DataGmk> gmkWarpArr = new ArrayList<DataGmk>();
	
	/** 地面部分のビットマップ(tet用)  */
	protected ArrayList<TETBitmap> groundBlock = new ArrayList<TETBitmap>();

	/** 地面部分の配列 */
	public DataGmk[][] blockMapData = new DataGmk[ViewStageSystem.AREA_ROW][ViewStageSystem.AREA_COL];

	/** ミニマップ用 */
	private int miniMapBaseX;
	/**
	 * Minimap origin in screen pixels, set in miniMapInit.
	 */
	private int miniMapBaseY;
	private int miniMapCellSize;		// マスのサイズ
	/**
	 * Scale from world units to minimap pixels, 15 / 144 ≈ 0.104.
	 */
	private float miniMapRate;		// プレイエリアからミニマップのサイズ
	private Paint miniMapBlockPaint;
	private Paint miniMapMyPaint;
	private Paint miniMapPlayerPaint;
	private Paint miniMapEnemyPaint;
	private Paint miniMapTargetPaint;
	/**
	 * Rects of move-blocking cells, rebuilt in full by miniMapUpDate whenever a blocking cell
	 * changes.
	 */
	private ArrayList<Rect> miniMapBlock = new ArrayList<Rect>();

	/** 表示上の更新 */
	private ArrayList<TETLabel> logLabelArr;

	/**
	 * Cast of tetViewGamePad, assigned in setInstance.
	 */
	protected ViewGamePad viewGamePad;
	
	/** 親Activity */
	protected MainActivity activity;

	/** Unitデータ */
	protected DataUnit[] unitData;
	/**
	 * Copied from the activity in setInstance; unitData is iterated for every unit, while
	 * playerData and enemyData are positioned separately.
	 */
	protected DataUnit[] playerData;
	protected DataUnit[] enemyData;
	
	/** エフェクト用 */
	public GameEffect effect;
	
	/** ギミック用ビットマップ */
	protected ArrayList<Bitmap[]> gmkBmpArr;
	
	/** 地面の高さデータ */
	int[] groundHeightData;
	
	/** ミッション用の判定など */
	GameMission mission;
	
	/** ステージデータがセットできたかどうか */
	protected boolean stageDataSetComplete;
	
	ViewStageSystem(Context context) {
		super(context);
	}

	@Override
	public void setInstance(Context context) {
		// Copies the unit arrays and the game pad from the activity and superclass, so this must
		// run before any code here touches unitData, playerData, enemyData or viewGamePad.
		super.setInstance(context);

		effect.setInstance(context);
		mission.setInstance(context);
		
		// The context is cast to MainActivity, so it has to be one.
		this.activity = (MainActivity)context;
		
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		
		viewGamePad = (ViewGamePad)tetViewGamePad;
	}

	@Override
	public void initView(int startX, int startY, int width, int height) {
		// Adds four blocking cells on row 18 at columns 0, 1, 38 and 39, then prepares the strip
		// below the play area; these go into gmkAllArr and blockMapData like any other gimmick.
		super.initView(startX, startY, width, height);

		// 画面スクロールの最大値設定
		screenScrollMax(4320f, 2160f);
		
		// 端にバリケードを作成
		gmkCreate(GMK_BLOCK, 18, 0);
		gmkCreate(GMK_BLOCK, 18, 1);
		gmkCreate(GMK_BLOCK, 18, AREA_COL - 1);
		gmkCreate(GMK_BLOCK, 18, AREA_COL - 2);
		
		blackGroundInit();
		
	}

	/**
	 * ステージに合わせたUnitの出現位置を変更
	 */
	private void unitStartPosSet(int[] groundHeight) {
		
		// 左右から出現させる判定( 0 or 1 )
		int leftRight = tetActivity.gameSetting % 2;
		// Even gameSetting puts players with idx 0 and 1 on the left and the rest on the right;
		// odd gameSetting reverses the sides.
		boolean isLeft = leftRight == 0;
		for (DataUnit unit : playerData) {

			boolean setPosLeft = (unit.idx < 2 && isLeft) || (unit.idx >= 2 && !isLeft);

			if (setPosLeft) {
				// Centres the unit in column 1, or column 38 below: a unit of baseSize 100 gets
				// baseX 144 + 22 = 166.
				unit.baseX = getCellX(1) + (CELL_SIZE - unit.baseSize)/2f;
				unit.direction = 1;
			} else {
				unit.baseX = getCellX(AREA_COL - 2) + (CELL_SIZE - unit.baseSize)/2f;
				unit.direction = 3;
			}

			// Even idx starts on row 17 and odd idx on row 21, so two units on one side do not
			// share a cell.
			int row = (unit.idx % 2) == 0 ? 17 : 21;
			unit.baseY = getCellY(row);
		}

		// 終点に合わせて移動するためのY座標の変更
		int row = groundHeight[20] > 0 ? 20 : 21;
		// row above is used as a column index: column 20 if it has ground, else column 21;
		// generated ground never has two adjacent zero columns. enemyRow is the row just above the
		// top ground block of that column: height 3 gives row 21, y 3024, since ground fills rows
		// 24 to 22.
		int enemyRow = AREA_ROW - (groundHeight[row] + 1);
		
		// 敵は終端に並び替え
		for (DataUnit enemy : enemyData) {
			// Every enemy is placed in the same cell.
			enemy.baseX = getCellX(row) + (CELL_SIZE - enemy.baseSize)/2f;
			enemy.baseY = getCellY(enemyRow);
		}
		
		// コントローラーの向きを変更
		viewGamePad.moveBtnAngle = tetMy.direction == 3 ? 180f : 0f;

		
	}

	private void blackGroundInit() {
		// Covers the full width from the bottom of the play area, y 3600 to 4720.
		this.blackGroundRect = new Rect(0, AREA_HEIGHT, AREA_WIDTH, AREA_HEIGHT + blackGroundHeight);
		
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		this.blackGroundPaint= p;
	}

	protected void blackGroundDraw(Canvas canvas) {
		canvas.drawRect(blackGroundRect, blackGroundPaint);
	}

	void atkDataAdd(DataAtk d) {
		// Locked because atkDataUpDate and the bitmap loader thread iterate the same list.
		synchronized (atkDataList) {
			atkDataList.add(d);
		}
	}
	
	/**
	 * 攻撃データの動き
	 */
	protected void atkDataUpDate() {
		
		synchronized (atkDataList) {
		// Index-based loop so finished attacks can be removed in place; i-- keeps the next element
		// from being skipped.
		for (int i = 0; i < atkDataList.size(); i++) {
			DataAtk d = atkDataList.get(i);
			
			// ギミックと当たり判定チェック
			if (atkDataHitGmkCheck(d) == false) {
				// ユニットと当たり判定チェック
				atkDataHitUnitCheck(d);
			}
			
			// An attack stopped by a gimmick skips the unit check, and since the gimmick check set
			// endFlag it is removed in this same pass.
			if (d.endFlag == false) {
				d.upDate();
			} else {
				atkDataList.remove(i);
				i--;
			}
		}
		}
		
		// チェインカウント
		chainUpDate();
	}

	/**
	 * ギミックと攻撃の当たり判定
	 */
	private boolean atkDataHitGmkCheck(DataAtk d) {
		
		// Attacks that do not report isHitGmk pass through every gimmick.
		if (d.isHitGmk() == false ) {
			return false;
		}
		
		boolean check = false;
		for (DataGmk gmk : gmkAllArr) {
			// Only stop blocks and barrels absorb attacks; other kinds are ignored here.
			if (gmk.kind != GMK_STOP && gmk.kind != GMK_BARREL) {
				continue;
			}
			
			// 当たり判定
			if (RectF.intersects(d.hitRect(), gmk.hitRect()) == false) {
				continue;
			}
			
			// The loop does not break, so an attack touching two absorbing gimmicks hits both
			// before it ends.
			if (gmk.kind == GMK_BARREL) {
				// 樽に当たった場合
				hitBarrel(gmk);
			} else {
				sound.playSE(27);
				effect.setEffHit(gmk);
			}
			
			d.endFlag = true;
			check = true;
		}
		
		return check;
	}

	/**
	 * 樽を攻撃したときの処理
	 */
	private void hitBarrel(DataGmk gmk) {
		// Barrels start at hp 3 in gmkSetup, so the first two hits count down to 2 and 1 and the
		// third hit breaks the barrel.
		if (gmk.hp > 1) {
			// 耐久が残っている場合
			sound.playSE(27);
			effect.setEffHit(gmk);
			--gmk.hp;
			gmk.labelGmk.setText(String.valueOf(gmk.hp));
		} else {
			// A broken barrel turns in place into an item; item kinds do not block movement and
			// blockMapData still holds this object, so the minimap is rebuilt afterwards to drop
			// the cell.
			sound.playSE(8, 1f);
			effect.setEffExplosion(gmk);
			
			float size = CELL_SIZE;
			gmk.labelGmk.setText("");
			gmk.setEventIntervalAll(15);
			// Kind and bitmap change under the gmkAllArr lock, which the loader thread also holds
			// while assigning bitmaps by kind.
			synchronized (gmkAllArr) {
			// The type taken from the hundreds digit of the map code picks the item: 1 gives
			// attack up, 2 defense up, and 3 to 5 life.
			if (gmk.type == 1) {
				gmk.kind = GMK_ATK_UP;
				size = 160f;
			} else if (gmk.type == 2) {
				gmk.kind = GMK_DEF_UP;
				size = 200f;
			} else {
				gmk.kind = GMK_LIFE;
			}

			
			// サイズ、ビットマップ変更
			gmk.changeDrawSize(size, size);
			// If bitmaps are not loaded yet, the loader later assigns the bitmap from the new
			// kind.
			if (gmkBmpArr != null) gmk.bmpDataGmk.setBitmap(gmkBmpArr.get(gmk.kind));
			}
			
			// ミニマップの更新
			miniMapUpDate();
		}
	}

	/**
	 * ユニットとの衝突判定
	 */
	private void atkDataHitUnitCheck(DataAtk atk) {
		
		boolean isHost = tetActivity.isHost();
		Random ran = new Random();
		int gs = tetActivity.gameSetting;
		// gameSetting is floored at 3 so the dodge chance gs / 3 is at least 1 percent;
		// gameSetting 9 gives 3 percent.
		if (gs < 3) {
			gs = 3;
		}
		
		// Only the local unit and, on the host, CPU units are processed here; other units are
		// skipped even when hit.
		for (DataUnit unit : unitData) {
			if (atk.isHitUnit(unit) == false) {
				// 当たり判定
				continue;
			}
			
			// 自分か、ホストが管理するCPUのみ判定
			if (!(unit.isMy || (isHost && unit.isCpu))) {
				continue;
			}
			
			// Block fire uses the unit as both attacker and target, so it neither adds a chain
			// count nor gets a chain bonus.
			if (atk.kindBlockFire()) {
				// ブロックファイアはランクにはよらず
				tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
				
			} else {

				// ダメージ計算
				if (unit.isEnemy() && atk.kindNormalAtk()) {
					// 敵の通常攻撃のみ回避
					int dodgeParcent = gs / 3;
					// A dodge calls doDodge with the unit's current move power and skips damage
					// and chain counting for this unit.
					if (ran.nextInt(100) < dodgeParcent) {
						viewGamePad.doDodge(unit, unit.movePowerX, unit.movePowerY);
						((GameBattle)tetBattle).gameCommand.cpuTalkDodge(unit);
						continue;
					}
				}
				// Each chain step adds 0.1 to the rate: base r with chainNum 2 becomes r + 0.2.
				// The chain is counted after the damage, so a hit never boosts itself.
				float rate = atk.getDmgRateNormal(unit) + (0.1f * unit.chainNum);
				tetBattle.setDmg(atk.attacker, unit, rate);

				// チェインカウント処理
				chainAddCheck(atk.attacker, unit);
			}
		}
	}

	protected void atkDataDraw(boolean isDraw, Canvas canvas) {
		for (int i = 0; i < atkDataList.size(); i++) {
			atkDataList.get(i).drawCanvas(isDraw, canvas);
		}
	}
	
	/**
	 * 攻撃画像の読み込み開始
	 */
	private void loadBitmapAtkData() {
		this.atkImgLineAtk = loadBitmap("tcb_wind");
		// The laser image is a tinted copy of the bullet image; bmpColorFilter recycles the loaded
		// original.
		this.atkImgLaser = bmpColorFilter(loadBitmap("crb_bullet"), Color.rgb(255, 160, 220));
	}
	
	Bitmap atkImgGetLineAtk() {
		return this.atkImgLineAtk;
	}
	
	Bitmap atkImgGetLaser() {
		return this.atkImgLaser;
	}
	
	private Bitmap bmpColorFilter(Bitmap bmp, int addColor) {
		// Copies to a mutable ARGB_8888 bitmap and recycles the source, so callers must not use
		// the passed bitmap afterwards.
		Bitmap outBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		bmp.recycle();

		Canvas canvas = new Canvas(outBmp);

		//明るくするフィルタ
		int origin = outBmp.getPixel(0, 0);
		// The filter multiplies each pixel by the colour of pixel (0,0) and adds addColor; the
		// filtered image is drawn over the copy itself.
		LightingColorFilter lightColorFilter = new LightingColorFilter(origin, addColor);
		Paint paint = new Paint();
		paint.setColorFilter(lightColorFilter);
		canvas.drawBitmap(outBmp, 0, 0, paint);	//マスクをかける

		return outBmp;
	}
	
	/**
	 * チェインするかチェックし.
	 * チェインしたらカウント追加
	 * @param attacker 攻撃したキャラ user or enemy. 
	 * @param target 攻撃されたキャラ user or enemy
	 */
	private void chainAddCheck(TETDataUnit attacker, TETDataUnit target) {
		
		// chainUnitFlag is indexed by attacker idx, so each attacker adds at most one to the
		// target's chain until chainEnd clears the flags.
		if (target.chainUnitFlag[attacker.idx] == false) {
			// チェインカウントしていないキャラからの攻撃の場合
			target.chainUnitFlag[attacker.idx] = true;
			target.chainNum++;

			// The first counted hit stamps the update count that chainUpDate measures the
			// 10-second window from.
			if (target.chainNum == 1) {
				// 連続数が1の場合 チェイン開始判定
				target.chainStartCount = tetBattle.upDateCount;
				target.chainLimitSec = 10;
				target.chainElapsedSecSave = 0;
			}
		}
	}

	/**
	 * チェイン处理更新
	 */
	private void chainUpDate() {
		// 10秒でチェインリセット 基準の更新時間に対して経過秒をチェック.
		long count = tetBattle.upDateCount;
		boolean isHost = activity.isHost();
		for (TETDataUnit unit : unitData) {
			// Only chains of the local unit and, on the host, CPU units are timed here.
			if ((unit.isMy || (isHost && unit.isCpu)) && unit.chainNum > 0) {
				// チェイン処理更新
				int elapsedSec = (int)((count - unit.chainStartCount)/25L);
				// Update counts are divided by 25 into whole seconds: 130 counts after the start
				// is 5, showing 5 seconds left, and at 250 counts the chain ends. Unchanged
				// seconds are skipped so chainLimitSec changes once per second.
				if (unit.chainElapsedSecSave == elapsedSec) {
					continue;
				}
				unit.chainElapsedSecSave = elapsedSec;
				
				if (elapsedSec >= CHAIN_LIMIT_SEC) {
					chainEnd(unit);
				} else {
					// 表示更新
					unit.chainLimitSec = CHAIN_LIMIT_SEC - elapsedSec;
				}
			}
		}
	}

	/**
	 * チェイン处理終了
	 */
	private void chainEnd(TETDataUnit unit) {
		// Clears count, timer and every attacker flag so the next hit starts a new chain.
		unit.chainNum = 0;
		unit.chainLimitSec = 0;
		for (int i = 0; i < unit.chainUnitFlag.length; i++) {
			unit.chainUnitFlag[i] = false;
		}
	}
	
	/** 表示文字数 */
	protected static final int LOG_COUNT = 5;
	
	/** チェインの制限秒数 */
	protected static final int CHAIN_LIMIT_SEC = 10;
	
	/**
	 * ログの初期化
	 */
	protected void logInit() {

		// Players get light text with a blue outline and enemies with a red one; these paints are
		// shared by all chain labels of a side.
		Paint pPlayer = TETLabel.createPaint(28f, Color.rgb(240, 240, 255));
		Paint pEnemy = TETLabel.createPaint(28f, Color.rgb(255, 240, 240));
		
		Paint pStrokePlayer = TETLabel.createPaintStroke(28f, Color.rgb(0, 0, 150), 5f);
		Paint pStrokeEnemy = TETLabel.createPaintStroke(28f, Color.rgb(150, 0, 0), 5f);

		float x = 20f;
		float y = 30f;

		
		// プレイヤー名表示座標(テキストを設定しない)
		for (TETDataUnit unit : unitData) {
			// One chain label per unit, stacked 45 px apart from y 30: four units sit at 30, 75,
			// 120 and 165, and the log labels start at 210.
			TETLabel log = new TETLabel();
			log.paint = unit.isPlayer() ? pPlayer : pEnemy;
			log.paintStroke = unit.isPlayer() ? pStrokePlayer : pStrokeEnemy;
			log.setPos(x, y);
			
			unit.chainLabel = log;
			y += 45;
		}
				
		// ログ表示座標
		ArrayList<TETLabel> mLogDrawArr = new ArrayList<TETLabel>(LOG_COUNT);
		for (int i = 0; i < LOG_COUNT; i++) {
			// All log labels share one position; logDraw offsets each by its list index times 45
			// when drawing.
			TETLabel log = new TETLabel();
			// 文字色をログごとに変えるためPaintは個別に作成
			log.paint = TETLabel.createPaint(28f, Color.WHITE);
			log.paintStroke = TETLabel.createPaintStroke(28f, Color.BLACK, 5f);
			log.setPos(x, y);
			mLogDrawArr.add(log);
		}
		logLabelArr = mLogDrawArr;
	}

	/**
	 * ログの表示
	 */
	protected void logDraw(Canvas canvas) {

		for (TETDataUnit unit : unitData) {
			// Chain labels draw only while a chain is active; their text is rebuilt only when the
			// remaining seconds change.
			if (unit.chainNum > 0) {
				if (unit.chainLimitSecSave != unit.chainLimitSec) {
					unit.chainLimitSecSave = unit.chainLimitSec;
					logSetChain(unit);
				}
				unit.chainLabel.drawCanvas(canvas);
			}
		}
		
		// 文字の表示
		for (int i = 0; i < logLabelArr.size(); i++) {
			TETLabel log = logLabelArr.get(i);
			// drawCount counts frames, set to 300 by logSetText and lowered by one per call here.
			if (log.drawCount > 0) {
				log.drawCount--;
				// 座標指定しているのは毎回表示座標がforのインデックスを指定して変わるため
				log.drawCanvas(0, i * 45, canvas);
				
				// 文字を表示し終わったら古い表示ログとして配列の最後へ移動
				if (log.drawCount <= 0) {
					// An expired label moves to the end so active labels stay at the front and
					// slide up one slot; i-- revisits the index that now holds the next label.
					logLabelArr.remove(i);
					logLabelArr.add(log);
					i--;
				}
			}
		}
		
		// 自分の死亡を判定して表示
		for (DataUnit unit : unitData) {
			// 死亡判定
			boolean isDeath = unit.isDeath();
			// isDeathSave and missionSuccessSave hold the values from the last call, so each
			// death, revival and new mission success is logged once when it changes.
			if (unit.isDeathSave != isDeath) {
				unit.isDeathSave = isDeath;
				if (isDeath) {
					logAddDeath(unit);
				} else {
					logAddAlive(unit);
				}
			}
			
			// ミッション達成
			if (unit.missionSuccessSave != unit.missionSuccess) {
				unit.missionSuccessSave = unit.missionSuccess;
				if (unit.missionSuccess > 0) {
					logAddMissionSuccess(unit);
				}
			}
		}
		
	}

	/**
	 * 表示ログの更新
	 */
	private void logSetChain(TETDataUnit unit) {
		
		// チェイン残り時間
		String chainStr;

		chainStr = unit.name + " " + unit.chainNum + "チェイン残り " + unit.chainLimitSec + "秒";
		unit.chainLabel.setText(chainStr);
	}
	
	/**
	 * アイテム使用を表示
	 */
	void logAddItemCmd(String name) {
		logAddText(name, Color.rgb(180, 255, 200));
	}
	
	/**
	 * キャラ死亡時、復活時の表示
	 */
	private void logAddDeath(TETDataUnit unit) {
		if (unit.isPlayer()) {
			// プレイヤー死亡
			logAddText(unit.name + " は倒れた...", Color.rgb(255, 180, 200));
		} else {
			// 敵を倒した
			logAddText(unit.name + " を倒した！", Color.rgb(180, 240, 255));
		}
	}
	private void logAddAlive(TETDataUnit unit) {
		logAddText(unit.name + " は復活した！", Color.rgb(255, 255, 200));
	}
	private void logAddMissionSuccess(TETDataUnit unit) {
		logAddText(unit.name + " はミッション達成！", Color.rgb(255, 210, 160));
	}
	
	/**
	 * 表示文字の更新 
	 * @param str 追加表示文字
	 * @param color 文字色
	 */
	private void logAddText(String str, int color) {
		// Active labels are kept before idle ones, so the first idle label found is the next free
		// slot.
		int maxIdx = this.logLabelArr.size() - 1; 
		for (int j = 0; j < this.logLabelArr.size(); j++) {
			TETLabel log = this.logLabelArr.get(j);
			if (log.drawCount <= 0) {
				// 処理中のものがない場合ここに入れる
				logSetText(log, str, color);
				break; 
			} else if (j == maxIdx) {
				// 最大数まで処理中の場合、古いものを入れ替え
				log = this.logLabelArr.get(0);
				// All labels busy: the oldest, at index 0, is overwritten and moved to the end as
				// the newest.
				this.logSetText(log, str, color);
				// indexを0の場合古いものと判断して、新しい扱いにするため最後に移動
				this.logLabelArr.remove(0);
				this.logLabelArr.add(log);
			}
		}
	}
	private void logSetText(TETLabel log, String str, int color) {
		log.paint.setColor(color);
		log.setText(str);
		// Each message shows for 300 frames.
		log.drawCount = 300;
	}
	
	/**
	 * プレイヤーの落下判定を任意で設定
	 */
	protected void aliveFallMove(DataUnit unit) {

		// キャラクターの横端の判定
		int col = (int)(unit.getBaseCenterX() / CELL_SIZE);
		// Column from the unit's centre x: centre 1000 gives column 6; column 0 and columns past
		// the array are start positions and are left alone.
		if (col <= 0 || col >= groundHeightData.length) {
			// 端は出現位置なので処理なし
			return;
		}

		// マップから一つ手前の列配列
		col = groundHeightData[col] > 0 ? col : col - 1;
		// A column without ground falls back to the previous column; the unit is then placed on
		// top of that column's ground, so height 4 gives row 20, y 2880.
		if (col <= 0) {
			// 端は出現位置なので処理なし
			return;
		}
		int row = AREA_ROW - (groundHeightData[col] + 1);
		unit.nextBaseX = getCellX(col) + (CELL_SIZE - unit.baseSize)/2f;
		unit.nextBaseY = getCellY(row);
		unit.hitMoveSet(0, 0, 0);
	}
	
	/**
	 * ギミックデータの取得
	 * @param row 行指定
	 * @param col 列指定
	 */
	DataGmk blockGet(int row, int col) {
		// 範囲チェック
		if (col < 0 || col >= AREA_COL || row < 0 || row >= AREA_ROW) {
			// Out-of-grid coordinates yield null, which isMoveLimitGmk treats as passable.
			return null;
		}
		
		return blockMapData[row][col];
	}
	
	/**
	 * 隣接マスの移動制限の判定
	 */
	boolean moveLimitUp(DataGmk gmk) {
		// Each direction checks the grid neighbour of the gimmick's cell; cells off the grid never
		// block.
		return isMoveLimitGmk(blockGet(gmk.row - 1, gmk.col));
	}
	boolean moveLimitDown(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row + 1, gmk.col));
	}
	boolean moveLimitLeft(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row, gmk.col - 1));
	}
	boolean moveLimitRight(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row, gmk.col + 1));
	}
	
	protected boolean isMoveLimitGmk(DataGmk gmk) {
		// A null cell never blocks.
		return gmk != null && isMoveLimitGmk(gmk.kind);
	}

	private boolean isInvalidGmk(DataUnit u, DataGmk gmk) {
		
		// Monsters never use life, attack-up or defense-up items; players skip life at full HP and
		// attack-up while a boost is active. Returning true makes overlapGmk and doGmkEvent ignore
		// the gimmick, so the item stays on the map.
		if (u.isMonster) {
			switch (gmk.kind) {
			case GMK_LIFE:
			case GMK_ATK_UP:
			case GMK_DEF_UP:
				return true;
			}
		} else {
			// Playerの場合上限の場合は除外
			switch (gmk.kind) {
			case GMK_LIFE:
				return u.hp == u.maxHp;
			case GMK_ATK_UP:
				return u.stAtkUp > 0;
			}
		}
		return false;
	}
	
	/**
	 * 移動禁止ギミックに当たった場合の処理
	 */
	protected void hitGmk(DataUnit unit, DataGmk gmk, int dir) {
			
		// Bounce pads pass dir to hitMoveSet, spikes take a DMG_RATE_GMK_TOGE share of HP on every
		// call, and ice reacts only when dir is 0.
		switch (gmk.kind) {
		
		case GMK_BOUND:
			sound.playSE(28);
			unit.hitMoveSet(dir);
			break;
			
		case GMK_TOGE:
			tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_TOGE);
			break;
			
		case GMK_ICE:
			if (dir == 0) {
				unit.iceLandingSet();
			}
			
			break;
		}
	}
	
	/**
	 * ギミック上に移動した場合に呼ばれる.
	 * アイテム取得処理など
	 */
	protected void overlapGmk(DataUnit unit, DataGmk gmk) {
		
		// Effects here run each time this is called, so speed changes, healing, fire damage and
		// shield gains repeat; the one-time sound and item removal happen in doGmkEvent.
		if (isInvalidGmk(unit, gmk)) {
			return;
		}
		
		switch (gmk.kind) {
		case GMK_SPD_DOWN: 
			unit.moveDown();
			break;
		case GMK_SPD_UP: 
			unit.moveUp();
			break;
		case GMK_LIFE: 
			unit.isDeathTurnEnd = false;
			tetBattle.setHealHpRate(unit, unit, DMG_RATE_GMK_LIFE);
			break;
		case GMK_WARP:
			// The warp target is another warp taken from gmkWarpArr.
			unit.setWarp(gmk, getEndWarp(gmk));
			break;
			
		case GMK_FIRE:
			tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
			break;

		case GMK_DEF_UP:
			unit.shield++;
			break;
		}		
		
	}
	
	/**
	 * ギミック上に入ったタイミングで呼ばれる.
	 * サウンド再生、マスの変更
	 * @param index 重なったギミックが格納されているリストの中で、重なったものの番号
	 */
	protected void doGmkEvent(DataUnit unit, int index) {
		
		// index is the gimmick's position in gmkAllArr, which gmkSetup also stores as its idx; an
		// index past the end is ignored.
		if (gmkAllArr.size() <= index) {
			return;
		}
		
		DataGmk gmk = gmkAllArr.get(index);
		
		if (isInvalidGmk(unit, gmk)) {
			return;
		}
		
		switch (gmk.kind) {
		case GMK_SPD_DOWN:
			sound.playSE(17);
			break;
			
		case GMK_SPD_UP: 
			sound.playSE(29);
			break;
			
		case GMK_TREE:
			sound.playSE(27);
			effect.setEffHit(gmk);
			break;

		case GMK_BARREL:
			// 樽の耐久を減らす
			hitBarrel(gmk);
			break;
			
		case GMK_BOMB:
		case GMK_LASER_V:
		case GMK_LASER_H:
		case GMK_LASER_J:
		case GMK_LASER_C:
			hitPanelEvent(unit, gmk);
			break;

		case GMK_FIRE:
			sound.playSE(8);
			break;
			
		case GMK_ATK_UP:
			unit.stAtkUp = 1;
			unit.stAtkUpCount = 0;
			sound.playSE(7, 1f);
			// Pickups are flagged with isDelete rather than removed from the lists here.
			gmk.isDelete = true;
			break;

		case GMK_DEF_UP: 
			sound.playSE(10);
			gmk.isDelete = true;
			break;

		case GMK_LIFE: 
			sound.playSE(11);
			gmk.isDelete = true;
			break;
			
		case GMK_TOGE:
			// HP減少は重なった時に毎回判定
			sound.playSE(27);
			effect.setEffHit(gmk);
			break;
			
		case GMK_BOUND: 
			sound.playSE(28);
			break;
			
		case GMK_STOP: 
			sound.playSE(27);
			effect.setEffHit(gmk);
			break;
			
		case GMK_ICE:
			sound.playSE(27);
			effect.setEffHit(gmk);
			break;
			
		case GMK_WARP:
			sound.playSE(30);
			break;
			
		}
	}
	private DataGmk getEndWarp(DataGmk output) {

		for (DataGmk gmk : gmkWarpArr) {
			// Returns the first warp with a different idx; with a single warp the unit warps onto
			// the same one, while mapDataCreate places two.
			if (gmk.idx != output.idx) {
				return gmk;
			}
		}
		return output;
	}

	/**
	 * パネルの効果音、エフェクトの再生とダメージ設定
	 */
	private void hitPanelEvent(DataUnit attacker, DataGmk gmk) {
		
		// Sound 21 is used for lasers and sound 8 for the bomb.
		int seIdx = 21;
		switch (gmk.kind) {
		case GMK_BOMB: 
			effect.setEffPanelExplosion(gmk);
			seIdx = 8;
			break;
		case GMK_LASER_V: 
			effect.setEffPanelLaserV(gmk);
			break;
		case GMK_LASER_H: 
			effect.setEffPanelLaserH(gmk);
			break;

		case GMK_LASER_J: 
			effect.setEffPanelLaserV(gmk);
			effect.setEffPanelLaserH(gmk);
			break;
			
		case GMK_LASER_C: 
			effect.setEffPanelLaserC(gmk);
			break;
		}
		sound.playSE(seIdx, 1f);
		
		// The unit that triggered the panel is the attacker; each of its opponents inside the
		// panel's area takes bomb or laser damage.
		DataUnit[] opponent = (DataUnit[])tetActivity.getOpponentData(attacker);
		for (DataUnit unit : opponent) {
			if (isPanelAtk(gmk, unit) == false) {
				continue;
			}
			
			if (gmk.kind == GMK_BOMB) {
				effect.setEffExplosion(unit);
				tetBattle.setDmgHpRate(attacker, unit, DMG_RATE_GMK_BOMB);
			} else {
				effect.setEffLaserHit(unit);
				tetBattle.setDmgHpRate(attacker, unit, DMG_RATE_GMK_LASER);
			}
		}
	}
	private boolean isPanelAtk(DataGmk gmk, DataUnit unit) {
		switch (gmk.kind) {
		case GMK_BOMB: 
			return gmk.isPanelAtkBomb(unit);
		case GMK_LASER_V: 
			return gmk.isPanelAtkLaserV(unit);
		case GMK_LASER_H: 
			return gmk.isPanelAtkLaserH(unit);
		case GMK_LASER_J: 
			return gmk.isPanelAtkLaserJ(unit);
		case GMK_LASER_C: 
			return gmk.isPanelAtkLaserC(unit);
		}
		return false;
	}
	
	/**
	 * 
	 * @return 炎を燃やすときに出す攻撃画像
	 */
	Bitmap[] gmkImgGetFire() {
		return gmkBmpArr.get(GMK_FIRE);
	}
	
	/**
	 * ミニマップの初期化
	 */
	private void miniMapInit() {
		// Origin (840, -60) with 15 px per cell, so the 40-column map spans 600 px; a unit at
		// world x 1440 is drawn at 840 + 150 = 990.
		miniMapBaseX = 840;
		miniMapBaseY = -60;
		miniMapCellSize = 15;
		miniMapRate = miniMapCellSize / (float)CELL_SIZE;
		
		miniMapBlockPaint = miniMapPaintCreate(Color.WHITE);

		miniMapMyPaint = miniMapPaintCreate(Color.YELLOW);
		miniMapPlayerPaint = miniMapPaintCreate(Color.rgb(30, 50, 255));

		miniMapEnemyPaint = miniMapPaintCreate(Color.RED);
		miniMapTargetPaint = miniMapPaintCreate(Color.rgb(255, 150, 0));
		
		miniMapUpDate();
	}
	
	private Paint miniMapPaintCreate(int color) {
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAlpha(180);
		
		return p;
	}
	
	/**
	 * 移動制限があるギミックのRectを取得
	 */
	private void miniMapUpDate() {

		miniMapBlock.clear();
		
		int cellSize = miniMapCellSize;
		// Rects are inset by 1 px on each side, leaving 13 px squares with gaps between cells.
		int size = cellSize - 2;
		for (int i = 0; i < blockMapData.length; i++) {
			for (int j = 0; j < blockMapData[i].length; j++) {
				if (isMoveLimitGmk(blockMapData[i][j]) == false) {
					continue;
				}
				
				int left = miniMapBaseX + (j * cellSize) + 1;
				int top = miniMapBaseY + (i * cellSize) + 1;

				Rect rect = new Rect(left, top, left + size, top + size);
				miniMapBlock.add(rect);
			}
		}
	}
	
	protected void miniMapDraw(Canvas canvas) {
		
		// 移動制限のあるギミック
		Paint p = this.miniMapBlockPaint;
		for (int i = 0; i < miniMapBlock.size(); i++) {
			canvas.drawRect(miniMapBlock.get(i), p);
		}

		// ターゲット表現のため Controlからインデックス番号
		int targetIdx = viewGamePad.targetUnitIdxGet();
		
		// Unitを表示
		for (DataUnit unit : unitData) {
			// Dead units other than the local one are hidden.
			if (unit.isDeath() && unit.isMy == false) {
				// 死亡してる場合は自分以外表示なし
				continue;
			}
			
			// Colour priority: self yellow, the pad's current target orange, other players blue,
			// enemies red.
			if (unit.isMy) {
				p = miniMapMyPaint;
			} else if (unit.idx == targetIdx) {
				p = miniMapTargetPaint;
			} else if (unit.isPlayer()) {
				p = miniMapPlayerPaint;
			} else {
				p = miniMapEnemyPaint;
			}
			float x = (unit.getBaseCenterX() * miniMapRate);
			float y = (unit.getBaseCenterY() * miniMapRate);
			canvas.drawCircle(miniMapBaseX + x, miniMapBaseY + y, 10, p);
		}
	}
	
	/**
	 * ステージデータ生成
	 * @return String型のステージデータ
	 */
	@Override
	public String createStageData() {
		
		// 地面作成
		groundHeightData = groundHeightDataCreate();
		
		// マップデータ作成
		int[][] mapData = mapDataCreate();
		
		// Ground is made first because mapDataCreate reads groundHeightData to choose rows. The
		// text is forty heights, DATA_TAG, then kind,row,col triples and DATA_TAG again, for
		// example "3,3,3,...,DT14,10,5,...,DT".
		return groundHeightDataEnc(groundHeightData) + DATA_TAG + mapDataEnc(mapData) + DATA_TAG;
	}
	
	/**
	 * ステージデータからセット
	 */
	@Override
	public void setStageData(String stageData) throws Exception {
		
		// 分割
		String[] split = stageData.split(DATA_TAG);
		
		// split drops the trailing empty part, so split[0] holds the heights and split[1] the
		// gimmick triples.
		groundHeightData = groundHeightDataDec(split[0]);
		// Ground blocks are written to blockMapData before gimmicks, so a gimmick on a ground cell
		// replaces it there; bitmaps load only after gmkAllArr is filled, and the minimap and unit
		// positions use the final grid and heights.
		int[][] mapData = mapDataDec(split[1]);
		
		// 地面ブロックの生成
		groundBlockCreate(groundHeightData);
		
		// マップ配置物の生成
		gmkCreate(mapData);
		
		// 画像読み込み開始
		loadBitmapStage();
		
		// ミニマップ情報の更新
		miniMapInit();
		
		// ユニットの初期位置設定
		unitStartPosSet(groundHeightData);
		
		// ステージデータセット完了
		this.stageDataSetComplete = true;
	}
	
	/**
	 * 地面生成のデータ のエンコード
	 */
	private String groundHeightDataEnc(int[] dt) {
		
		// カンマで区切って、列kに対する高さを決めていく。
		StringBuilder sb = new StringBuilder();
		
		for (int i : dt) {
			// Every value is followed by a comma, the last one included.
			sb.append(i).append(",");
		}
		return sb.toString();
	}
	
	/**
	 * 地面データー デコード
	 */
	private int[] groundHeightDataDec(String input) {

		int[] ret = new int[AREA_COL];
		String[] split = input.split(",");
		
		for (int i = 0; i < ret.length; i++) {
			// Missing trailing values default to height 0; non-numeric text throws
			// NumberFormatException out of setStageData.
			ret[i] = i < split.length 
					? Integer.parseInt(split[i])
					: 0;
		}
		
		return ret;
	}
	
	/**
	 * 地面の高さを設定
	 */
	protected int[] groundHeightDataCreate() {
		
		Random ran = new Random();
		int minHeight = 3;
		int input = 0;
		int lastValue = 0;
		int [] output = new int[AREA_COL];
		
		boolean isPrevZero = false;
		for (int i = 0; i < AREA_COL; i++) {
			
			// The three outermost columns on each side are always height 3.
			if (i < minHeight || i >= AREA_COL - minHeight) {
				// 両端は3ブロック固定
				input = minHeight;

			} else {

				// 前と同じ値を基本とする
				lastValue = 0;
				// Finds the nearest earlier nonzero height; columns 0 to 2 are 3, so one is always
				// found.
				for (int j = i -1; j >= 0; j--) {
					lastValue = j < output.length ? output[j] : 2;
					if (lastValue > 0) {
						break;
					}
				}
				input = lastValue;
				
				// One third keep the height; otherwise a zero follows a nonzero column one time in
				// eight, else a random step of up to three either way.
				if (ran.nextInt(3) == 0) {
					// 1/3の確率で同じ値
				} else if (isPrevZero == false && ran.nextInt(8) == 0) {
					// 前が0以外で 1/8 の確率で0
					input = 0;
				} else {
					// 前の高さから±3の範囲で変化
					int heightStep = ran.nextInt(4);
					// heightStep is 0 to 3 with a random sign, so the height changes by at most 3.
					heightStep = ran.nextInt(2) == 0 ? -heightStep : heightStep;	// マイナスか否か
					input = lastValue + heightStep;
				}
				
				// After a zero column a non-positive result reverts to lastValue, so two zero
				// columns never sit side by side. Otherwise heights clamp to 0..7: lastValue 6
				// plus 3 becomes 7, and an overshoot from 7 gives 7 or 6.
				if (isPrevZero && input <= 0) {
					input = lastValue;
				} else {
					if (input < 0) {
						input = 0;
					} else if (input > MAX_HEIGHT) {
						if (lastValue >= MAX_HEIGHT) {
							input = lastValue - ran.nextInt(2);
						} else {
							input = MAX_HEIGHT;
						}
					}
				}
			}
			
			isPrevZero = input == 0;
			output[i] = input;
		}
		
		return output;
	}
	/** 地面の高さの最大値 */
	private static final int MAX_HEIGHT = 7;
	
	/**
	 * マップデータ のエンコード
	 */
	private String mapDataEnc(int[][] dt) {
		
		// 種類、行、列(リスト)の順
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < dt.length; i++) {
			for (int j = 0; j < dt[i].length; j++) {
				int kind = dt[i][j];
				
				// KindData格納用
				if (kind <= 0) {
					continue;	// 0の場合はスキップ
				}
				// Only nonzero cells are written, as kind,row,col: a barrel with content 3 at row
				// 10, column 5 becomes "302,10,5,".
				sb.append(kind).append(",").append(i).append(",").append(j).append(",");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * マップデータ デコード
	 */
	protected int[][] mapDataDec(String input) {

		int[][] output = new int[AREA_ROW][AREA_COL];

		// 種類 行 列の順番
		String[] split = input.split(",");

		int cnt = 0;
		// Reads complete triples only, so a trailing partial triple is ignored; a row or column
		// outside the grid throws ArrayIndexOutOfBoundsException.
		while (cnt + 2 < split.length) {
			int kind = Integer.parseInt(split[cnt++]);
			int row = Integer.parseInt(split[cnt++]);
			int col = Integer.parseInt(split[cnt++]);

			output[row][col] = kind;
		}
		
		return output;
	}
	
	/**
	 * 配置物データ生成
	 */
	protected int[][] mapDataCreate() {
		
		Random ran = new Random();
		int [][] output = new int[AREA_ROW][AREA_COL];

		// ワープゾーンギミック
		int warpLeft = ran.nextInt(10) + 3;
		// Left warp column is 3..12 and right warp column 28..37.
		mapDataSetWarp(output, warpLeft, ran);
		mapDataSetWarp(output, AREA_COL - (ran.nextInt(10) + 3), ran);
		
		// 小物の生成
		int num = ran.nextInt(40) + 5;
		// 5 to 44 extra gimmicks; each is retried until it lands on an empty cell.
		for (int i = 0; i < num; i++) {
			// 配置できるまで繰り返す
			while (mapDataSetRandomGmk(output, ran) == false) {
			}
		}
		return output;
	}

	private void mapDataSetWarp(int[][] dt, int col, Random ran) {
		// ワープゾーンギミック
		int height = groundHeightData[col];
		// Rows start at 8 and stay four rows clear of the ground: height 3 gives nextInt(10) + 8,
		// rows 8..17.
		int row = ran.nextInt(AREA_ROW - height - 4 - 8) + 8;
		mapDataSet(dt, GMK_WARP, 0, row, col);
	}
	
	private boolean mapDataSetRandomGmk(int[][] dt, Random ran) {
		
		int typeWeight = 50;
		// Type 1..50; warps, trees and anything above 21 are remapped, so random placement makes
		// no trees or extra warps. Remap weights: barrel 3/12, stop 2/12, ice 1/12, bound 1/12,
		// block 5/12.
		int type = ran.nextInt(typeWeight) + 1;
		if (type == GMK_WARP || type == GMK_TREE || type > 21) {
			// 暫定 種類が多いので倍率をかける
			switch (ran.nextInt(12)) {
			case 0:
			case 1:
			case 2:
				type = GMK_BARREL;
				break;
			case 3:
			case 4:
				type = GMK_STOP;
				break;
			case 5:
				type = GMK_ICE;
				break;
			case 6:
				type = GMK_BOUND;
				break;
			default:
				type = GMK_BLOCK;
				break;
			}
		}
		
		/////////////////////////
		// 倍率のおかしさ調整↓↓↓↓↓↓
		if (type == GMK_BLOCK_FIRE || type == GMK_SPD_DOWN) {
			// 炎のブロック かスピード低下 もっと出にくくする
			if (ran.nextInt(3) == 0) {
				// Fire blocks and slow-down tiles become barrels one time in three.
				type = GMK_BARREL;
			}
		}
		/////////////////////////
		// 倍率のおかしさ調整↑↑↑↑↑↑
		
		// 樽の場合 中身の種類
		int healParm = type == GMK_BARREL ? ran.nextInt(5) + 1 : 0;
		// Barrels get content 1..5, which mapDataSet stores in the hundreds digit.
		return mapDataSet(dt, type, healParm, ran);
	}
	/**
	 * 重複するためにチェックを追加したランダムでのセット処理
	 * @return 重複なく配置できた場合trueを返す
	 */
	private boolean mapDataSet(int[][] dt, int type, int healParm, Random ran) {
		
		// 同じ場所にGMKはランダムの場合置かない.
		int edge = 4;
		// Columns 4..35; a column of height 0 counts as 5, then 4 rows of margin are added, so
		// height 3 gives nextInt(12) + 6, rows 6..17.
		int col = ran.nextInt(AREA_COL - edge * 2) + edge;
		int height = groundHeightData[col];
		if (height == 0) {
			height = 5;
		}
		height += 4;	// エッジ分
		int row = ran.nextInt(AREA_ROW - height - 6) + 6;

		return mapDataSet(dt, type, healParm, row, col);
	}
	
	private boolean mapDataSet(int[][] dt, int type, int healParm, int row, int col) {
		
		// An occupied cell rejects placement, which the retry loop in mapDataCreate waits on.
		if (dt[row][col] != 0) {
			// 既に配置があるので処理なし
			return false;
		}
		
		// 100の位に付加情報を持たせる
		int kind = healParm != 0 ? (type + (healParm * 100)) : type;
		
		// type and content combine as type + content × 100: barrel 2 with content 3 gives 302, and
		// content 0 leaves the plain type.
		dt[row][col] = kind;
		
		return true;
	}

	/**
	 * 配列から地面生成のデータを作成。　base生成用
	 */
	private void groundBlockCreate(int[] dt) {

		for (int i = 0; i < dt.length; i++) {
			
			int height = dt[i];
			for (int j = 0; j < height; j++) {
				
				// Stacks blocks upward from bottom row 24: height 3 fills rows 24, 23 and 22.
				int row = 24 -j;
				
				// 表示用
				int x = getCellX(i);
				int y = getCellY(row);
				
				TETBitmap bmp = new TETBitmap();
				bmp.setPos(x, y);
				bmp.setSize(CELL_SIZE, CELL_SIZE);
				// Ground blocks go into groundBlock for drawing and blockMapData for collisions,
				// but not into gmkAllArr.
				this.groundBlock.add(bmp);

				// データ用
				DataGmk gmk = new DataGmk();
				gmk.setBaseSize(CELL_SIZE);
				gmk.kind = GMK_BLOCK;
				gmk.row = row;
				gmk.col = i;
				gmk.baseX = getCellX(i);
				gmk.baseY = getCellY(row);
				
				this.blockMapData[row][i] = gmk;
			}
		}
	}
	
	/**
	 * マス目に沿って生成
	 */
	private void gmkCreate(int [][] dt) {

		for (int i = 0; i < dt.length; i++) {
			int row = i;
			
			for (int j = 0; j < dt[i].length; j++) {
				int col = j;
				
				// kind が0の場合は生成なし
				int kind = dt[row][j];
				if (kind <= 0) {
					continue;
				}

				gmkCreate(kind, row, col);
			}
		}
		
		// Runs after all stage gimmicks exist, since it numbers them by list position.
		gmkSetup();
	}

	private void gmkCreate(int kind, int row, int col) {
		
		// 特殊な作成判定の場合
		int type = 0;
		// Splits codes of 100 or more: 302 gives type 3 and kind 2.
		if (kind >= 100) {
			// 100の位を種類として取得
			type = kind/100;
			
			// 100の位を取り除く
			kind = kind % 100;
		} 
		
		// Draw size defaults to one cell; panels, attack-up and defense-up items draw larger while
		// the base size stays 144.
		float size = CELL_SIZE;
		
		DataGmk gmk = new DataGmk();
		gmk.setBaseSize(CELL_SIZE);
		gmk.kind = kind;
		gmk.type = type;
		gmk.row = row;
		gmk.col = col;
		gmk.baseX = getCellX(col);
		gmk.baseY = getCellY(row);
		
		switch (gmk.kind) {
		case GMK_BARREL:
			break;
			
		case GMK_BOMB:
		case GMK_LASER_V:
		case GMK_LASER_H:
		case GMK_LASER_J:
		case GMK_LASER_C:
			size = 150;
			break;

		case GMK_ATK_UP:
			size = 160;
			break;

		case GMK_DEF_UP:
			size = 200;
			break;
		}

		gmk.setDrawSize(size, size);

		if (kind == GMK_WARP) {
			// ワープ配列にも加えておく
			gmkWarpArr.add(gmk);
		}

		// The last write to a cell wins, so a gimmick on a ground cell replaces the ground entry
		// in blockMapData.
		this.gmkAllArr.add(gmk);
		
		// MAPデータの格納 => 表示順を後方に
		this.blockMapData[row][col] = gmk;
	}
	
	/**
	 * Gmk の初期設定
	 */
	private void gmkSetup() {
		
		// 樽の耐久表示用
		float textSize = 18 * 3;
		
		Paint p = TETLabel.createPaint(textSize, Color.WHITE);
		Paint pS = TETLabel.createPaintStroke(textSize, Color.BLACK, 8f);

		
		for (int i = 0; i < gmkAllArr.size(); i++) {
			DataGmk gmk = gmkAllArr.get(i);
			// idx equals list position, which doGmkEvent's index and getEndWarp's comparison rely
			// on.
			gmk.idx = i;
			
			switch (gmk.kind) {
			case GMK_BLOCK_FIRE:
				// 配置したブロックデータの燃える場所
				float atkX = gmk.getBaseCenterX();
				float atkY = gmk.getBaseCenterY();
				// Three block-fire attacks start at the block's centre with parameters 100, 200
				// and 300; the block itself then becomes a plain stop block.
				DataAtk d = DataAtk.createBlockFire(atkX, atkY, 100);
				DataAtk d1 = DataAtk.createBlockFire(atkX, atkY, 200);
				DataAtk d2 = DataAtk.createBlockFire(atkX, atkY, 300);

				atkDataAdd(d);
				atkDataAdd(d1);
				atkDataAdd(d2);
				
				// ブロックの方は移動制限のためのギミックのまま
				gmk.kind = GMK_STOP;
				break;
				
			// Barrel durability starts at 3 and is shown by a centred label that hitBarrel
			// updates.
			case GMK_BARREL:
				// 耐久度表示
				gmk.hp = 3;
				TETLabel log = new TETLabel();
				log.paint = p;
				log.paintStroke = pS;
				log.alignment = 1;
				log.setPos(69f, 94f);
				log.setText(String.valueOf(gmk.hp));
				gmk.labelGmk = log;
				
				break;

			case GMK_BOMB:
				gmk.setupPanelAtkRectBomb();
				break;
				
			case GMK_LASER_V:
				gmk.setupPanelAtkRectLaserV();
				break;
			case GMK_LASER_H:
				gmk.setupPanelAtkRectLaserH();
				break;
			case GMK_LASER_J:
				gmk.setupPanelAtkRectLaserJ();
				break;
			case GMK_LASER_C:
				gmk.setupPanelAtkRectLaserC();
				break;
			}
		}
	}
	
	@Override
	public void loadBitmap() {
		super.loadBitmap();

		// 攻撃画像の読み込み
		loadBitmapAtkData();
	}
	
	/**
	 * ステージ用Bitmap読み込み開始
	 */
	private synchronized void loadBitmapStage() {

		// Loading runs on a new thread; synchronized only covers starting it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				loadBitmapStageThread();
			}
		}).start();
	}
	private void loadBitmapStageThread() {
		
		// Bitmaps are loaded once and kept until doRelease clears gmkBmpArr.
		if (gmkBmpArr == null) {
			
			ArrayList<Bitmap[]> arr = new ArrayList<Bitmap[]>(50);
			// 50 null slots so each kind number indexes its frames directly; unused kinds stay
			// null.
			for (int i = 0; i < 50; i++) {
				arr.add(null);
			}
			arr.set(GMK_TREE, loadArrBitmap("obj1", 1));
			arr.set(GMK_BARREL, loadArrBitmap("obj2", 1));
			arr.set(GMK_SPD_DOWN, loadArrBitmap("obj3", 1));
			arr.set(GMK_SPD_UP, loadArrBitmap("obj4", 1));
			arr.set(GMK_TOGE, loadArrBitmap("obj5", 1));
			arr.set(GMK_LIFE, loadArrBitmap("obj6_", 6));
			arr.set(GMK_FIRE, loadArrBitmap("obj7_", 3));
			arr.set(GMK_ATK_UP, loadArrBitmap("obj8_", 9));
			arr.set(GMK_BOMB, loadArrBitmap("obj9", 1));
			arr.set(GMK_LASER_V, loadArrBitmap("obj10", 1));
			arr.set(GMK_LASER_H, loadArrBitmap("obj11", 1));
			arr.set(GMK_LASER_J, loadArrBitmap("obj12", 1));
			arr.set(GMK_LASER_C, loadArrBitmap("obj13", 1));
			arr.set(GMK_WARP, loadArrBitmap("obj14_", 4));
			arr.set(GMK_BOUND, loadArrBitmap("obj15_", 3));
			arr.set(GMK_STOP, loadArrBitmap("obj16", 1));
			arr.set(GMK_ICE, loadArrBitmap("obj17", 1));
			arr.set(GMK_DEF_UP, loadArrBitmap("obj18_", 9));
			
			// 配列用ブロック
			arr.set(GMK_BLOCK, loadArrBitmap("block", 1));
			// 落下ブロックは通常ブロック、炎ブロックは停止ギミックと同じ画像
			arr.set(GMK_BLOCK_FALL, arr.get(GMK_BLOCK));
			// Falling blocks share the block frames and fire blocks the stop frames, so the same
			// arrays appear twice in the list.
			arr.set(GMK_BLOCK_FIRE, arr.get(GMK_STOP));
			
			this.gmkBmpArr = arr;
		}

		//　Gmkのセット
		synchronized (gmkAllArr) {
			// Held under the lock so hitBarrel cannot change a kind during assignment.
			for (DataGmk gmk : this.gmkAllArr) {
				gmk.bmpDataGmk.setBitmap(gmkBmpArr.get(gmk.kind));
			}
		}
		
		// 大地設定
		Bitmap[] arr = this.gmkBmpArr.get(GMK_BLOCK);
		for (TETBitmap base : groundBlock) {
			// Every ground block uses the first block frame.
			base.setBitmap(arr[0]);
		}
		
		// 炎
		synchronized (atkDataList) {
			for (DataAtk atk : atkDataList) {
				if (atk.kindBlockFire()) {
					// Block-fire attacks created in gmkSetup get the fire frames.
					atk.bmpData.setBitmap(gmkBmpArr.get(GMK_FIRE));
				}
			}
		}
	}
	
	@Override
	public void doRelease() {
		super.doRelease();
		// Null slots are skipped by doReleaseArrBitmap.
		if (this.gmkBmpArr != null) {
			for (Bitmap[] bmp : gmkBmpArr) {
				doReleaseArrBitmap(bmp);
			}
			this.gmkBmpArr = null;
		}
	}
	private void doReleaseArrBitmap(Bitmap[] bmps) {
		if (bmps == null) {
			return;
		}
		for (Bitmap b : bmps) {
			b.recycle();
		}
	}
	
	protected int getCellX(int col) {
		// Cell index to world coordinate: column 5 is x 720.
		return CELL_SIZE * col;
	}
	protected int getCellY(int row) {
		return CELL_SIZE * row;
	}

	/**
	 * 移動制限をかけるGmkならtrueを返す
	 * @return 移動制限ありならtrue
	 */
	protected boolean isMoveLimitGmk(int kind) {
		// All three block kinds, trees, barrels, spikes, stop blocks, ice and bounce pads block
		// movement; pickups, panels, warps, speed tiles and fire do not.
		switch (kind) {
		case GMK_BLOCK:
		case GMK_BLOCK_FALL:
		case GMK_BLOCK_FIRE:
			
		case GMK_TREE:
		case GMK_BARREL:
		case GMK_TOGE:
		case GMK_STOP:
		case GMK_ICE:
		case GMK_BOUND:
			return true;
		}
		return false;
	}

}
