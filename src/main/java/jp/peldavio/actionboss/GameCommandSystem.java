/*
 * Turns battle commands into effects. setInstance copies references to shared components and unit
 * arrays from the BattleActivity, so it must run before any other method. setCmd marks a unit's
 * command as chosen. On the host it queues the command in cmdList; on other devices it sends the
 * command through battle.setUdpCmd. The do* methods apply skill and item results: sounds and
 * visual effects play on every device, but status, HP and knockback change only for units that
 * isControlUnit says this device owns. Area skills queue DataAtk objects on viewStage, whose
 * delays and rectangles decide when and where they hit.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

//行動制御のコントローラー
class GameCommandSystem {

	BattleActivity activity;

	//戦闘中のコンポーネント
	GameBattle battle;					//戦闘のバトルシステム
	ViewStage viewStage;				//戦闘の背景
	GameEffect effect;					//戦闘のエフェクト
	ViewGamePad viewGamePad;			//戦闘のゲームパッド
	TETSound sound;						//アプリサウンド
	TETViewChatBox viewChatBox;			//チャットボックスビュー
	TETViewItemBox viewItemBox;			//アイテムボックスビュー

	//ユニットデータ
	DataUnit[] unitData;				//ユニットデータ（登録順）
	DataUnit[] playerData;				//プレイヤーユニットデータ（登録順）
	DataUnit[] enemyData;				//エネミーユニットデータ（登録順）
	DataUnit my;						//自キャラクターのデータ
	DataUnit boss;						//ボスのデータ

	//コマンドリスト関連
	ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();		//コマンドリスト

	//setCmdを実行してからコマンドリストの処理完了までのウェイトを管理する
	boolean cmdListWaitFlag;			//cmdListWait中かどうか
	int cmdListWaitCount;				//cmdListWait用カウント

	//コンポーネントをインスタンス化
	void setInstance(Context con) {

		// The Context passed in must be the BattleActivity, or this cast throws
		// ClassCastException.
		activity = (BattleActivity)con;

		sound = activity.sound;
		battle = (GameBattle)activity.battle;
		viewStage = (ViewStage)activity.viewStage;
		effect = viewStage.effect;
		viewGamePad = (ViewGamePad)activity.viewGamePad;
		viewChatBox = activity.viewChatBox;
		viewItemBox = activity.viewItemBox;
		// The unit arrays and the my/boss references are taken at this moment, so later
		// reassignment of the activity's fields is not seen here.
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		my = activity.my;
		boss = activity.boss;
	}

	//コマンドを設定する
	void setCmd(int kind, DataUnit user, int targetIdx) {

		//コマンド選択済み状態にする
		user.isCmdSelect = true;
		// Records the battle's update count at the moment of selection, next to the selected flag.
		user.isCmdSelectCountSave = battle.upDateCount;
		// Only the local player's unit refreshes the game pad, because other units' selections
		// have no buttons on this device.
		if (user.isMy) {
			viewGamePad.setTargetSupportFlag(false);
			viewGamePad.upDateCmdBtn();
		}

		//ホストならリストに追加、それ以外は送信する
		if (activity.isHost()) {
			addCmdList(kind, user, targetIdx);
		} else {
			battle.setUdpCmd(user, kind, targetIdx);
		}

		//コマンド種類保存
		user.cmdKindSave = kind;
	}

	//コマンドをリストに追加する
	void addCmdList(int kind, DataUnit user, int targetIdx) {

		TETDataCmd data = new TETDataCmd();
		data.kind = kind;
		data.userIdx = user.idx;
		data.targetIdx = targetIdx;

		//種類が61以上のコマンドはリストの先頭に挿入する
		if (kind >= 61) {
			cmdList.add(0, data);
		} else {
			cmdList.add(data);
		}
	}

	//自分のユニットか、ホストでCPUのユニットならtrue
	private boolean isControlUnit(DataUnit unit) {
		// The owner of a unit is this device for the local player's unit, and the host for CPU
		// units. Remote players' units fail this test, so their state changes only on their own
		// device.
		return unit.isMy || (activity.isHost() && unit.isCpu);
	}

	//デバフ付与の成否を求める
	private boolean isDeBufSuccess(DataUnit enemy, DataUnit target) {

		// A dead or shielded target always resists, so doShield's shield of 3 blocks every debuff
		// while it is above zero.
		if (target.isDeath() || target.shield > 0) {
			return false;
		}

		//相手との最大HPによって付与確率が変化する
		Random rnd = new Random();
		// With enemy maxHp 5000: a target with 6000, or one with aura, has a 1 in 4 chance. A
		// target with 1000 is under 5000 / 4 = 1250 and always fails to resist. A target with 3000
		// has a 1 in 2 chance.
		if (target.maxHp > enemy.maxHp || target.isAura) {
			return rnd.nextInt(4) == 0;
		} else if (target.maxHp < enemy.maxHp / 4) {
			return true;
		} else {
			return rnd.nextInt(2) == 0;
		}
	}

	//シールド
	void doShield() {

		sound.playSE(10);
		// The defence effect shows on every enemy, dead ones too, but the shield value is set only
		// on living units this device controls.
		for (DataUnit enemy : enemyData) {
			effect.setEffDef(enemy);
			if (isControlUnit(enemy) && !enemy.isDeath()) {
				enemy.shield = 3;
			}
		}
	}

	//HP回復
	void doHeal(DataUnit user, DataUnit target) {

		sound.playSE(11);
		effect.setEffHeal(target);
		battle.setHealHpRate(user, target, 0.15f);

		user.eSklHealUseNum++;

		if (!isControlUnit(target)) {
			// A unit controlled elsewhere gets only a floating label here, worth 15% of maxHp cast
			// to int; for example, maxHp 999 shows 149.
			target.setLabelHeal((int) (target.maxHp * 0.15f));
		}
	}

	//バリア
	void doBarrier(DataUnit user, DataUnit target) {

		sound.playSE(10);
		target.setBarrier();

		user.eSklBarrierUseNum++;
	}

	//連撃
	void doCombo(DataUnit user) {

		sound.playSE(6, 1f);
		viewStage.screenFlashFront(10, -1, 130);
		// Sets the combo counter to 5, which the unit's own update code consumes.
		user.eSklComboFlag = 5;
	}

	//攻撃力アップ
	void doMagic(DataUnit user) {

		sound.playSE(7, 1f);
		viewStage.screenFlashFront(10, -1, 130);
		user.stAtkUp = 1;
		user.stAtkUpCount = 0;
	}

	//毒攻撃
	void doAtkPoison(DataUnit user) {

		for (DataUnit unit : playerData) {
			// Each debuff attack runs doBadStatusAtk once per player unit. The hit check plays its
			// sound on every call, so the sound repeats for each player. The debuff is tried only
			// on units that were hit.
			if (doBadStatusAtk(user, unit)) {
				effect.setEffAtkPoison(unit);
				if (isControlUnit(unit) && isDeBufSuccess(user, unit)) {
					unit.stPoisonUser = user;
					unit.stPoisonCount = 0;
					unit.stPoisonDmgCount = 0;
					unit.stPoison = 1;
				}
			}
		}
	}

	//暗闇攻撃
	void doAtkDark(DataUnit user) {

		for (DataUnit unit : playerData) {
			if (doBadStatusAtk(user, unit)) {
				effect.setEffAtkDark(unit);
				if (isControlUnit(unit) && isDeBufSuccess(user, unit)) {
					unit.stDarkCount = 0;
					unit.stDark = 1;
				}
			}
		}
	}

	//封印攻撃
	void doAtkWater(DataUnit user) {

		for (DataUnit unit : playerData) {
			if (doBadStatusAtk(user, unit)) {
				effect.setEffAtkWater(unit);
				if (isControlUnit(unit) && isDeBufSuccess(user, unit)) {
					// The seal debuff clears the unit's skill state through resetSkl before the
					// seal status is set.
					unit.resetSkl();
					unit.stWaterCount = 0;
					unit.stWater = 1;
				}
			}
		}
	}

	//冷結攻撃
	void doAtkFreeze(DataUnit user) {

		for (DataUnit unit : playerData) {
			if (doBadStatusAtk(user, unit)) {
				effect.setEffAtkFreeze(unit);
				if (isControlUnit(unit) && isDeBufSuccess(user, unit)) {
					// Freeze clears the unit's current action through resetAct before the freeze
					// status is set.
					unit.resetAct();
					unit.stFreezeCount = 0;
					unit.stFreeze = 1;
				}
			}
		}
	}

	//状態異常攻撃の当たり判定
	private boolean doBadStatusAtk(DataUnit user, DataUnit unit) {

		sound.playSE(13);
		float atkX = user.getBaseCenterX();
		// The hit circle is centred 100 units above the user. Its radius is the target's half size
		// plus five times the user's base size, so a bigger user reaches farther.
		float atkY = user.getBaseCenterY() - 100f;
		float atkR = unit.baseSizeHalf + user.baseSize * 5f;
		float unitX = unit.getBaseCenterX();
		float unitY = unit.getBaseCenterY();

		if ((atkX - unitX) * (atkX - unitX) + (atkY - unitY) * (atkY - unitY) < atkR * atkR) {

			effect.setEffAtk(unit);

			if (isControlUnit(unit)) {

				float movX = unitX - atkX;
				float movY = unitY - atkY;
				// If movY is zero, normal would be 0 whenever movX is also 0, and the division
				// below would give a non-finite result. Forcing -1 keeps normal at least 1 and
				// pushes such a target upward.
				if (movY == 0) {
					movY = -1;
				}

				// Normalising by the larger of the two components makes the push exactly movPow
				// along the dominant axis. Example: movX 300, movY -100, atkR 500 gives normal 300
				// and movPow 30 + 200 × 0.04 = 38, so the push is (38, about -12.7). Targets
				// closer to the centre are pushed harder.
				float normal = Math.abs(movX) > Math.abs(movY) ? Math.abs(movX) : Math.abs(movY);
				float movPow = 30f + (atkR - normal) * 0.04f;
				movX = movX / normal * movPow;
				movY = movY / normal * movPow;

				unit.hitMoveSet(movX, movY, 20);
				battle.setDmg(user, unit, 1f);
			}
			// True means the unit was inside the circle, even when this device does not control
			// it, so callers still play the effect.
			return true;
		} else {
			return false;
		}
	}

	//フレイム
	void doFlame(DataUnit user) {

		final int CNT = 10;
		float atkX = user.getBaseCenterX();
		float atkY = user.getBaseCenterY();

		sound.playSE(20, 1f);
		viewStage.screenFlashBack(120, Color.RED, 150);
		Bitmap[] img = viewStage.gmkImgGetFire();

		// Ten flames with landing X values 320 apart, from atkX - 1440 to atkX + 1440, spread
		// evenly across the user.
		float endX = atkX - 2880 / 2;

		for (int i = 0; i < CNT; i++) {
			DataAtk data = DataAtk.createFlame(user, atkX, atkY, endX);
			// The bitmap array is attached after createFlame builds the data, as the inline note
			// says.
			data.bmpData.setBitmap(img);	//データ化のあとに画像を設定する
			viewStage.atkDataAdd(data);
			endX += 640 / 2;
		}
	}

	//爆撃
	void doBomb(DataUnit user) {

		final int CNT = 6;
		float atkX = user.getBaseCenterX();
		float atkY = user.getBaseCenterY();

		sound.playSE(17, 1f);
		Bitmap[] img = effect.bmpArrGetBomb();

		// Six bombs 500 apart, landing from atkX - 1250 to atkX + 1250.
		float endX = atkX - 2500 / 2;

		for (int i = 0; i < CNT; i++) {
			DataAtk data = DataAtk.createBomb(user, atkX, atkY, endX);
			data.bmpData.setBitmap(img);	//データ化のあとに画像を設定する
			viewStage.atkDataAdd(data);
			endX += 1000 / 2;
		}
	}

	//霧
	void doFog(DataUnit user) {
		// Fog needs no hit check: each player unit gets the visual effect, and the stronger dark
		// level 2 is applied on a successful roll.
		for (DataUnit unit : playerData) {
			effect.setEffItem(111, unit);
			if (isControlUnit(unit) && isDeBufSuccess(user, unit)) {
				unit.stDarkCount = 0;
				unit.stDark = 2;
			}
		}
	}

	//ライン攻撃
	void doLineAtk(DataUnit user) {

		// A boss's cross attack is 400 wide; other users' is 240.
		float atkHalfSize = user.isBoss ? 200f : 120f;
		float atkX = user.getBaseCenterX();
		float atkY = user.getBaseCenterY();

		sound.playSE(25, 1f);
		RectF rect1 = new RectF();
		rect1.left = atkX - atkHalfSize;
		// rect1 is a full-height column and rect2 a full-width band, crossing at the user's
		// position, spanning 0 to 3600 vertically and 0 to 5760 horizontally.
		rect1.top = 0;
		rect1.right = atkX + atkHalfSize;
		rect1.bottom = 3600f;
		RectF rect2 = new RectF();
		rect2.left = 0;
		rect2.top = atkY - atkHalfSize;
		rect2.right = 5760f;
		rect2.bottom = atkY + atkHalfSize;

		viewStage.warningRectSet(30, 1, rect1);
		viewStage.warningRectSet(30, 2, rect2);

		Bitmap img = viewStage.atkImgGetLineAtk();
		DataAtk data1 = DataAtk.createLineAtk(user, 30, 40, rect1, img);
		DataAtk data2 = DataAtk.createLineAtk(user, 30, 40, rect2, img);
		viewStage.atkDataAdd(data1);
		viewStage.atkDataAdd(data2);

		// Only the second line attack starts its effect, so the effect plays once for the pair.
		data2.doEffect();
	}

	//ブレス
	void doBreath(DataUnit user) {

		int dir = user.direction;

		float atkX = user.getBaseCenterX();
		float atkY = user.getBaseCenterY() - 100f;
		RectF atkRect = new RectF();

		final int ATK_W = 800;
		final int ATK_H = 600;
		final int ATK_START = 500;
		int atkW = ATK_W;
		int atkH = ATK_H;

		//上下の場合
		switch (dir) {
			// For up (0) and down (2), the area is 800 wide and 500 deep. It runs from 600 to 100
			// above the mouth point, or from 100 to 600 below it.
			case  0:
			case  2:
				atkRect.left = atkX - atkW / 2f;
				atkRect.right = atkRect.left + atkW;
				if (dir == 0) {
					atkRect.top = atkY - atkH;
				} else {
					atkRect.top = atkY + atkH - ATK_START;
				}
				atkRect.bottom = atkRect.top + ATK_START;
				break;

			//左右の場合
			case  1:
			// For left (3) and right (1), the same area is turned sideways. A direction outside
			// 0–3 leaves the rectangle at zero size.
			case  3:
				atkRect.top = atkY - atkW / 2f;
				atkRect.bottom = atkRect.top + atkW;
				if (dir == 3) {
					atkRect.left = atkX - atkH;
				} else {
					atkRect.left = atkX + atkH - ATK_START;
				}
				atkRect.right = atkRect.left + ATK_START;
				break;
		}

		final int ATK_TIME = 16;
		final int DELAY_TIME = 20;

		//ブレスのエフェクト
		effect.setEffBreath(dir, atkX, atkY, ATK_W, ATK_H, ATK_TIME);

		viewStage.warningRectSet(DELAY_TIME, dir, atkRect);
		// The warning and the attack share DELAY_TIME, so the hit starts as the warning ends.
		DataAtk data = DataAtk.createBreath(user, DELAY_TIME, DELAY_TIME, atkRect);
		viewStage.atkDataAdd(data);
	}

	//吹き飛ばし
	void doBlow(DataUnit user) {
		// Blow only sets an attack flag on the game pad; its effect happens there.
		viewGamePad.atkFlagSetBlow(user);
	}

	//雷撃
	void doElect(DataUnit user) {

		ViewStage s = viewStage;
		final int ATK_TIME = 25;
		final int GROUND_Y = 25;
		RectF rect;
		DataAtk data;

		//地面の列ごとに幅144・高さ432の雷を落とす（奇数列は遅れて発動）
		for (int i = 0; i < 40; i++) {
			int epiX = i * 144;
			int epiY = s.getCellY(GROUND_Y - s.groundHeightData[i]) - 432;
			rect = new RectF(epiX, epiY, epiX + 144, epiY + 432);
			// Even columns warn for 25 and then strike. Odd columns start their warning after 25
			// and strike at 50, giving two waves.
			if (i % 2 == 0) {
				s.warningRectSet(ATK_TIME, 2, rect);
				data = DataAtk.createElect(user, ATK_TIME, rect);
			} else {
				s.warningRectDelaySet(ATK_TIME, ATK_TIME, 2, rect);
				data = DataAtk.createElect(user, ATK_TIME * 2, rect);
			}
			s.atkDataAdd(data);
			// The first two columns start no effect, so 38 of the 40 bolts do.
			if (i > 1) {
				data.doEffect();
			}
		}
	}

	//剣を降らせる
	void doSword(DataUnit user) {

		final int SWD_CNT = 10;
		int delay1 = 100;					//左側の剣は発動時間が徐々に長くなる
		int delay2 = 170;					//右側の剣は発動時間が徐々に短くなる
		float centerX = user.getBaseCenterX();
		float startX = centerX - 1080f;
		float startY = -80f;
		DataAtk data;

		sound.playSE(23, 1f);
		viewStage.screenFlashBack(20, Color.rgb(255, 80, 0), 120);

		Bitmap[] img = effect.bmpArrGetSword();

		// Each step places a pair of swords at startX ± 60, with startX going from centerX - 1080
		// in steps of 240. Left delays grow from 100 to 127 and right delays shrink from 170 to
		// 143.
		for (int i = 0; i < SWD_CNT; i++) {

			data = DataAtk.createSword(user, startX - 60f, startY, delay1, img);
			viewStage.atkDataAdd(data);

			data = DataAtk.createSword(user, startX + 60f, startY, delay2, img);
			viewStage.atkDataAdd(data);

			startX += 240f;
			delay1 += 3;
			delay2 -= 3;
		}
	}

	//メテオ
	void doMeteor(DataUnit user) {

		final int METEO_CNT = 10;
		final float METEO_MOV_DEF = 500;
		final float METEO_TILT_MAX = 2000;			//使用者からこの距離だけ離れた位置から降らせる
		final int METEO_DELAY_DEF = 25;
		int meteoDir;								//隕石を落とす向き
		float meteoMov = METEO_MOV_DEF;				//落とし位置の移動値
		int meteoDelay = METEO_DELAY_DEF;			//カウント毎に発動時間が徐々に変化するようにする
		float posX;									//落とし位置（初期位置）
		float posY;

		//X中心位置からX方向を特定する
		float x = user.getBaseCenterX();
		// A user left of X 2880 gets meteors starting 2000 to its left and moving right by 500
		// each. Otherwise they start 2000 to its right and move left. With x = 1000, posX runs
		// from -1000 to 3500.
		if (x < 2880f) {
			meteoDir = 0;
			posX = x - METEO_TILT_MAX;
		} else {
			meteoDir = 1;
			posX = x + METEO_TILT_MAX;
		}
		if (meteoDir == 1) {
			meteoMov = -meteoMov;
		}
		posY = -100f;

		Bitmap img = viewGamePad.atkImgSkl;

		sound.playSE(20, 1f);
		sound.playSE(23, 1f);
		viewStage.screenFlashBack(120, Color.RED, 150);
		for (int i = 0; i < METEO_CNT; i++) {
			DataAtk data = DataAtk.createMeteor(user, posX, posY, meteoDir, meteoDelay, img);
			viewStage.atkDataAdd(data);
			posX += meteoMov;
			// Delays go from 25 to 70, so meteors land one after another along the line.
			meteoDelay += 5;
		}
	}

	//レーザー
	void doLaser(DataUnit user) {

		final int LASER_CNT = 12;
		final int LASER_TIME = 12;
		final int LASER_YPLUS = -50;
		final int LASER_DELAY = 30;
		int delay = 0;

		float x = user.getBaseCenterX();
		float y = user.getBaseCenterY() + LASER_YPLUS;

		Bitmap laserImg = viewStage.atkImgGetLaser();
		sound.playSE(21);
		viewStage.screenFlashBack(LASER_TIME, Color.RED, 100);

		for (int i = 0; i < LASER_CNT; i++) {
			DataAtk data = DataAtk.createLaser(user, x, y, delay, laserImg);
			viewStage.atkDataAdd(data);
			// Twelve lasers are fired at delays 0, 30, … 330, all from the same point.
			delay += LASER_DELAY;
		}
	}

	//光（エフェクトのみ、使用者の移動を止める）
	void doLight1(DataUnit user) {

		sound.playSE(23, 1f);
		viewStage.screenFlashBack(30, Color.WHITE, 150);

		// The user's movement is stopped through this flag; this skill creates no DataAtk, only
		// the warning effect.
		user.eSklStopMoveFlag = true;
		float x = user.getBaseCenterX();
		float y = user.getBaseCenterY() - 50;

		effect.setEffLightWar(x, y);
	}

	//光の攻撃
	void doLight2(DataUnit user) {

		final int ARROW_CNT = 48;
		final float DELAY_MAX = 720f;
		// 720 / 48 = 15, so arrow i fires at delay 15 × i, from 0 to 705. Each arrow gets its
		// index, which createLight can use to vary the arrow.
		final float ARROW_DELAY = DELAY_MAX / ARROW_CNT;
		int delay = 0;
		float x = user.getBaseCenterX();
		float y = user.getBaseCenterY() - 50;
		DataAtk data;

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		sound.playSE(19, 1f);
		viewStage.screenFlashBack(180, Color.BLACK, 200);

		for (int i = 0; i < ARROW_CNT; i++) {
			data = DataAtk.createLight(user, i, delay, x, y, paint);
			viewStage.atkDataAdd(data);
			delay += (int)ARROW_DELAY;
		}
	}

	//噴火
	void doHeatLine(DataUnit user) {

		final int LINE_CNT = 6;
		final float LINE_H = 50;
		final float LINE_W = 5760f;
		final float LINE_SPACE = 521;
		final int LINE_DELAY = 60;
		final int LINE_DELAY2 = 5;

		DataAtk data;
		// Six bands 50 high, with tops 471, 992, 1513, 2034, 2555 and 3076. All have delay 60, so
		// they hit together.
		float top = 471;
		int delay = LINE_DELAY;

		sound.playSE(23, 1f);
		viewStage.screenFlashBack(LINE_DELAY + LINE_DELAY2, Color.BLACK, 230);

		for (int i = 0; i < LINE_CNT; i++) {

			RectF rect = new RectF(0, top, LINE_W, top + LINE_H);
			viewStage.warningRectSet(delay, 2, rect);
			data = DataAtk.createHeatLine(user, delay, rect);
			viewStage.atkDataAdd(data);
			top += LINE_SPACE;

			if (i == 0) {
				data.doEffect();	//エフェクトは最初のラインのみ
			}
		}
	}

	//アイテム処理

/////////////////////////////////////////////////////////////////////////////////////////////////////////

	//ヒットポイント回復（低回復）
	void doItemHpHeal1(DataUnit user, DataUnit target) {
		// Healing skips targets whose death motion has finished. Support credit is still counted
		// when the target is someone else.
		if (!target.isDeathMotionEnd()) {
			battle.setHealHpRate(user, target, 0.4f);
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//ヒットポイント回復（完全回復）
	void doItemHpHeal2(DataUnit user, DataUnit target) {
		if (!target.isDeathMotionEnd()) {
			battle.setHealHpRate(user, target, 1f);
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//アクト回復（低回復）
	void doItemActHeal1(DataUnit user, DataUnit target) {

		if (isControlUnit(target) && !target.isDeath()) {
			// Sets a temporary bonus of 700 rather than changing the action value directly.
			target.actValPlusTemp = 700f;
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//アクト上昇（アクト増加量を倍にする）
	void doItemActHeal2(DataUnit user, DataUnit target) {

		target.stActUp = 1;
		// Doubles the unit's current action gain; a second use doubles it again.
		target.actValPlus *= 2;
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//スキル回復（低回復）
	void doItemSklHeal1(DataUnit user, DataUnit target) {

		if (isControlUnit(target) && !target.isDeath()) {
			target.sklValPlusTemp = 700f;
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//スキル回復（完全回復）
	void doItemSklHeal2(DataUnit user, DataUnit target) {

		if (isControlUnit(target) && !target.isDeath()) {
			target.sklValPlusTemp = 1000f;
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//雷（HP割合ダメージ）
	void doItemThunder1(DataUnit user, DataUnit enemy) {
		battle.setDmgHpRate(user, enemy, 0.2f);
	}

	//雷（HP割合ダメージ）
	void doItemThunder2(DataUnit user, DataUnit enemy) {
		battle.setDmgHpRate(user, enemy, 0.4f);
	}

	//レイズ（通常）
	void doItemRevive1(DataUnit user, DataUnit target) {

		// The normal revive does not replace an existing revive state; the full revive below
		// always does. The user loses the item even when the target is not controlled here.
		if (isControlUnit(target) && target.stRevive == 0) {
			target.stRevive = 1;
		}
		user.haveItemRevive1 = false;
		if (user.isMy) {
			viewGamePad.viewContinue.upDateWindow();
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//レイズ（完全）
	void doItemRevive2(DataUnit user, DataUnit target) {

		if (isControlUnit(target)) {
			target.stRevive = 2;
		}
		user.haveItemRevive2 = false;
		if (user.isMy) {
			viewGamePad.viewContinue.upDateWindow();
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//暗闇
	void doItemDark1(DataUnit user) {

		if (isControlUnit(user)) {
			// Level 1 darkness is applied only when the unit is not already dark, so it never
			// lowers an existing level 2.
			if (user.stDark == 0) {
				user.stDarkCount = 0;
				user.stDark = 1;
			}
		}
	}

	//暗黒
	void doItemDark2(DataUnit user) {

		if (isControlUnit(user)) {
			user.stDarkCount = 0;
			user.stDark = 2;
		}
	}

	//毒
	void doItemPoison1(DataUnit attacker, DataUnit user) {

		if (isControlUnit(user)) {
			// Weak poison is ignored on a poisoned unit. Strong poison below overwrites it and
			// resets its counters.
			if (user.stPoison == 0) {
				user.stPoisonUser = attacker;	//毒の使用者を登録する
				user.stPoisonCount = 0;
				user.stPoisonDmgCount = 0;
				user.stPoison = 1;
			}
		}
	}

	//猛毒
	void doItemPoison2(DataUnit attacker, DataUnit user) {

		if (isControlUnit(user)) {	//毒状態でも上書きする
			user.stPoisonUser = attacker;	//毒の使用者を登録する
			user.stPoisonCount = 0;
			user.stPoisonDmgCount = 0;
			user.stPoison = 2;
		}
	}

	//変化（ステータスを0.7倍にする）
	void doItemChange(DataUnit user) {

		if (!user.isDeath()) {
			// Each stat is scaled by 0.7; for example, maxHp 1000 becomes 700 and atk 200 becomes
			// 140. maxHp is floored at 1, so repeated use never reaches zero.
			user.maxHp *= 0.7f;
			if (user.maxHp < 1) {
				user.maxHp = 1;
			}
			user.atk *= 0.7f;
			user.def *= 0.7f;
			user.agi *= 0.7f;
			user.actValPlus *= 0.7f;

			// The status area is refreshed whichever unit changed, and before the current HP is
			// scaled.
			viewGamePad.upDateStatusArea();

			user.stChange = 1;

			//現在HPも変更
			if (isControlUnit(user)) {
				// Current HP is scaled only on the owning device, keeping HP at 1 or more, so the
				// unit cannot die from this change.
				user.hp *= 0.7f;
				if (user.hp < 1) {
					user.hp = 1;
				}
				user.upDateHpGauge();
			}
		}
	}

	//状態回復（HP・アクト・スキル全回復＋デバフ解除）
	void doItemStHeal(DataUnit user, DataUnit target) {

		if (isControlUnit(target) && !target.isDeath()) {
			battle.setHealHpRate(user, target, 1f);
			target.actValPlusTemp = 1000f;
			target.sklValPlusTemp = 1000f;
			battle.setDeBuffReset(target);
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//ラットの甘辛スパイス
	void doItemRat1(DataUnit user, DataUnit target) {
		if (isControlUnit(target) && !target.isDeath()) {
			// Level 1 is skipped if any spice state is already set; level 2 always overwrites.
			if (target.stRat == 0) {	//重複できない
				target.stRat = 1;
			}
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}

	//ラットの激辛スパイス
	void doItemRat2(DataUnit user, DataUnit target) {
		if (isControlUnit(target) && !target.isDeath()) {
			target.stRat = 2;	//上書き
		}
		if (user.idx != target.idx) {
			user.mvpSupport++;
		}
	}
}
