/*
 * Runs one two-unit battle frame by frame. upDate advances unit gauges and status effects, drives
 * unit 1 through cpuAI in CPU battles, resolves attacks against the opposing unit and stage
 * blocks, and ends the match through endBattle or rimitEndBattle once a death delay or the time
 * limit runs out. draw renders the units and effects and also counts down the flash and blow-away
 * counters, so those advance only as fast as draw is called. The methods share state through the
 * view's unitData array, atkList, gameEndFlag and the two countdowns. initRadar reads the stage's
 * info and block data, and release frees the flash bitmaps that initData loads.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * バトル処理クラス
 *
 */
public class GameBattle {
	/**
	 * Number of upDate calls between a death and the result check, giving revival code time to
	 * clear deathFlag.
	 */
	final static private int GAME_END_COUNT = 60;

	/**
	 * Full-screen rectangle for flashes and darkness; its 800 size matches the gradient centre
	 * 400,400 set in initData.
	 */
	private final static Rect SCREEN = new Rect(0, 0, 800, 800);
	/**
	 * A two-pixel strip at y 120, the baseline above which initRadar stacks its wall columns.
	 */
	private final static Rect RADAR_GROUND = new Rect(480, 120, 780, 122);
	/**
	 * Remaining seconds: 90 shows as 1:30, and the host lowers it by one every 30 frames.
	 */
	int rimitTime;									//制限時間

	/**
	 * Set by upDateHp on any death; cleared again if neither unit is dead when the end countdown
	 * expires.
	 */
	boolean gameEndFlag;							//試合終了フラグ
	private int mGameEndCount;

	Bitmap[] sklChrImg;							//スキルエフェクト
	private Paint mScreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Frames of flash left; draw derives the alpha from it.
	 */
	private int mScreenCount;

	private Paint mDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mDark2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Attacks in flight; upDate removes them on expiry or hit, and draw plays each one's sound on
	 * its first draw.
	 */
	List<DataAtk> atkList = new ArrayList<DataAtk>();		//攻撃リスト

	private String mLang;

	private BattleActivity mActivity;
	private BattleView mView;

	/**
	 * Filled only by initRadar, which only appends.
	 */
	private List<Rect> mRadarRect = new ArrayList<Rect>();
	private Paint mRadarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Host frame counter; 30 frames make one second of rimitTime.
	 */
	private int mRimitTimeCount;						//制限時間経過カウント
	private LibFrameText mRimitTimeLabel;				//制限時間表示ラベル

	private Random mRan = new Random();

	/**
	 * Once set, the skill-ready sound and flash for unit 0 do not repeat; nothing in this class
	 * resets it.
	 */
	boolean sklMaxInfoFlag;					//スキルリキャストタイム完了通知用（一度きり）

	public GameBattle(BattleView view) {
		mView = view;
		mActivity = view.activity;
		mLang = view.activity.lang;
		initData();
		// Set after initData, so the timer label exists before the first draw.
		rimitTime = 90;
	}

	public void upDate() throws Exception {
		DataUnit unit0 = mView.unitData[0];
		DataUnit unit1 = mView.unitData[1];

		//ユニット更新
		if(mView.cpuBattle) {
			// The AI sets unit 1's movement from unit 0's position before both units update;
			// outside CPU battles only unit 0 is updated here.
			cpuAI(unit0, unit1);
			for(DataUnit unit : mView.unitData) {
				upDateVal(unit);
				mView.stage.hitUnit(unit);
			}
		} else {
			upDateVal(unit0);
			mView.stage.hitUnit(unit0);
		}

		//攻撃とダメージ判定
		for(int a = 0; a < atkList.size(); a++) {
			DataAtk atk = atkList.get(a);

			//攻撃中のみ処理
			if(atk.count > 0) {
				//攻撃が終了したら攻撃データを削除
				atk.count--;
				atk.upDate();
				// An attack whose count reaches zero after this frame is dropped; a-- keeps the
				// loop on the element that shifts into this index.
				if(atk.count <= 0) {
					atkList.remove(a--);
					continue;
				}
			} else {
				// Attacks whose count was already zero stay in the list but are skipped.
				continue;
			}

			int atkIdx = atk.userIdx;
			// Unit hits are checked for every attack in CPU battles, but otherwise only for
			// attacks whose userIdx is not 0.
			if(mView.cpuBattle || atkIdx != 0) {
				//ダメージと攻撃の判定
				int defIdx;
				// The defender is the other index, e.g. userIdx 1 gives defIdx 0.
				if(atkIdx == 0) {
					defIdx = 1;
				} else {
					defIdx = 0;
				}
				DataUnit unitData1 = mView.unitData[atkIdx];
				DataUnit unitData2 = mView.unitData[defIdx];

				//クリティカル
				int critical = -1;
				// Kind 101, the critical skill attack in draw, sets effKind to 1; all other kinds
				// give -1.
				if(atk.kind == 101) {
					critical = 1;
				}

				// On contact the damage goes into the defender's dmgFlag and the attack is
				// removed, so it can hit only once.
				if(RectF.intersects(unitData2.getDamageRect(), atk.getRect())) {
					int atkDmg = mView.damage.getPlayerDamage(atk.kind, unitData1, unitData2);
					unitData2.effKind = critical;
					unitData2.dmgFlag = atkDmg;
					atkList.remove(a--);
					continue;
				}
			}

			//ブロックとの判定
			if(atk.kind <= 99) {
				// Only normal attacks (kind up to 99) reach this check; a hit on a kind 15 or kind
				// 2 block consumes the attack, and break plus the loop's a++ resumes at the
				// shifted element.
				for(DataUnit tempData : mView.stage.blockData) {
					//コントローラーブロック
					//	・攻撃
					if(tempData.kind == 15) {
						if (RectF.intersects(tempData.getBlockRect(), atk.getRect())) {
							mView.effect.setEffect(0, tempData);
							atkList.remove(a--);
							break;
						}
					//プレートブロック
					//	・攻撃（誘発）
					} else if(tempData.kind == 2) {
						if(RectF.intersects(tempData.getBlockRect(), atk.getRect())) {
							DataUnit unit = mView.unitData[atkIdx];
							// A plate hit marks the block on the stage and stores its idx in the
							// attacker's blockFlag.
							mView.stage.setBlockHit(0, tempData.idx);
							unit.blockFlag = tempData.idx;
							atkList.remove(a--);
							break;
						}
					}
				}
			}
		}

		//試合終了判定
		if(gameEndFlag) {
			//終了カウント
			if(mGameEndCount > 0) {
				// When the delay hits zero the result comes from death flags: both dead gives 3
				// (draw), only unit 0 gives 2, only unit 1 gives 1, and none clears the flag.
				mGameEndCount--;
				if(mGameEndCount <= 0) {
					if(unit0.deathFlag && unit1.deathFlag) {
						//引き分け
						endBattle(3);
					} else if(unit0.deathFlag) {
						//敗北
						endBattle(2);
					} else if(unit1.deathFlag) {
						//勝利
						endBattle(1);
					} else {
						gameEndFlag = false;
					}
				}
			}
		}

		//制限時間更新とHP残量判定
		if(mView.hostFlag) {
			// Only the instance with hostFlag set advances the clock.
			mRimitTimeCount++;
			if(mRimitTimeCount >= 30) {
				mRimitTimeCount = 0;
				rimitTime--;
			}
		}
		// A time-out is judged by hpPercent: 40 vs 40 is a draw, 30 vs 55 sends 2 (loss).
		if(rimitTime <= 0) {
			if(unit0.hpPercent == unit1.hpPercent) {
				//引き分け
				rimitEndBattle(3);
			} else {
				//敗北
				if(unit0.hpPercent < unit1.hpPercent) {
					rimitEndBattle(2);
				} else {
					//勝利
					rimitEndBattle(1);
				}
			}
		}
	}

	public void draw(float sx, float sy, Canvas canvas) {
		if(mScreenCount > 0) {
			mScreenCount--;
			// Alpha runs from 110 plus four per frame left, e.g. count 10 drops to 9 and gives
			// 146, and ends at 110 on the last frame.
			mScreenPaint.setAlpha(110 + mScreenCount * 4);
			canvas.drawRect(SCREEN, mScreenPaint);
		}
		//エフェクトアニメ番号
		int effAnime = mView.animeNum2;
		//ユニット・ステージ描写
		for(DataUnit unitData : mView.unitData) {
			//スキルエフェクト 背面
			if(unitData.sklUseFlag == 1) {
				// Skill units get the background flash frame picked by animeNum9 from the nine
				// loaded images.
				unitData.drawUnitBack(sx, sy, sklChrImg[mView.animeNum9], canvas);
			}
			//ユニット
			unitData.drawUnit(sx, sy, effAnime, canvas);
		}

		//プレイヤーが暗黒状態だったら画面を暗くする
		DataUnit pData = mView.unitData[0];
		// dark2 wins over dark; its gradient keeps only a 250-pixel lit circle instead of 400.
		if(pData.dark2) {
			canvas.drawRect(SCREEN, mDark2Paint);
		} else if(pData.dark) {
			canvas.drawRect(SCREEN, mDarkPaint);
		}

		//ソナー
		for(DataUnit unitData : mView.unitData) {
			unitData.drawRadar(canvas);
		}
		canvas.drawRect(RADAR_GROUND, mRadarPaint);
		drawRadar(canvas);

		//ふっとばし演出
		for(DataUnit unitData : mView.unitData) {
			// Rings grow as the count falls from 20: at 19 the radius is 38 and alpha 242, at 0
			// the radius is 570 and alpha 0; the inner ring appears only once the radius passes
			// 50.
			if(unitData.blowAwayCount > 0) {
				unitData.blowAwayCount--;
				PointF bPos = unitData.blowAwayPos;
				Paint bPaint = unitData.blowAwayPaint;
				bPaint.setAlpha(unitData.blowAwayCount * 255 / 20);
				float px = bPos.x - sx;
				float py = bPos.y - sy;
				float len = 570 - unitData.blowAwayCount * 28;
				canvas.drawCircle(px, py, len, bPaint);
				if(len > 50) {
					canvas.drawCircle(px, py, len - 50, bPaint);
				}
			}
		}

		//攻撃（スキル）
		for(DataAtk atkData : atkList) {
			//SE再生
			if(!atkData.initFlag) {
				// Sound and flash fire on an attack's first draw, not when it is added; kind 100
				// plays sound 24 twice with a 10-frame flash, kind 101 a big sound with a 20-frame
				// flash.
				atkData.initFlag = true;
				if(atkData.kind <= 99) {
					//通常攻撃
					mActivity.playSE(24);
				} else if(atkData.kind == 100) {
					//スキル攻撃
					mActivity.playSE(24);
					mActivity.playSE(24);
					setScreenColor(10, Color.BLACK);
				} else if(atkData.kind == 101) {
					//スキル攻撃（クリティカル）
					mActivity.playBigSE(25);
					setScreenColor(20, Color.BLACK);
				}
			}
			atkData.draw(sx, sy, canvas);
		}

		//タイマー描写
		int mimute = rimitTime / 60;
		int second = rimitTime % 60;
		StringBuilder builder = new StringBuilder();
		builder.append(mimute);
		builder.append(":");
		if(second < 10) {
			builder.append("0");
		}
		builder.append(second);
		mRimitTimeLabel.draw(builder.toString(), 25, 55, canvas);
	}

	/*
	 * ふっとばし時演出
	 *
	 */
	public void setBlowAway(int type) {
		// Flashes white for 5 frames and centres the rings 40 pixels into the unit's position.
		mView.activity.playBigSE(27);
		setScreenColor(5, Color.WHITE);
		DataUnit uData = mView.unitData[type];
		uData.blowAwayPos.set(uData.pos.x + 40, uData.pos.y + 40);
		uData.blowAwayCount = 20;

		// Knockback uses the same gating as attack hits: any unit in CPU battles, otherwise only
		// unit 1.
		if(mView.cpuBattle || type != 0) {
			//相手ユニットとの判定
			int defIdx;
			if(type == 0) {
				defIdx = 1;
			} else {
				defIdx = 0;
			}
			DataUnit defData = mView.unitData[defIdx];

			// The reach is the unit's box grown by 300 on every side.
			float left = uData.pos.x - 300;
			float top = uData.pos.y - 300;
			float right = uData.pos.x + uData.width + 300;
			float bottom = uData.pos.y + uData.height + 300;
			RectF atkRect = new RectF(left, top, right, bottom);
			if(RectF.intersects(atkRect, defData.getDamageRect())) {
				float ux = uData.pos.x + 40;
				float uy = uData.pos.y + 40;
				float dx = defData.pos.x + 40;
				float dy = defData.pos.y + 40;
				float addX = Math.abs(ux - dx);
				float addY = Math.abs(uy - dy);
				float x;
				float y;
				// Each axis pushes 38 away when the other axis offset is under 80, else 20; e.g.
				// centres (100,100) and (300,130) give x 38 and y 20.
				if(dx < ux) {
					if(addY < 80) {
						x = -38;
					} else {
						x = -20;
					}
				} else {
					if(addY < 80) {
						x = 38;
					} else {
						x = 20;
					}
				}
				if(dy < uy) {
					if(addX < 80) {
						y = -38;
					} else {
						y = -20;
					}
				} else {
					if(addX < 80) {
						y = 38;
					} else {
						y = 20;
					}
				}
				defData.absMovePower.x = x;
				defData.absMovePower.y = y;
				// The push lasts 16 frames of absMoveCount.
				defData.absMoveCount = 16;
			}
		}
	}

	/*
	 * ユニットデータ更新
	 *
	 */
	public void upDateVal(DataUnit uData) {
		//死んでいる場合は何もしない
		if (uData.deathFlag) return;

		//バイタル・パラメータ更新
		if(uData.hpHeal) {
			//継続回復
			uData.hpHealCount--;
			// Heals 5% of maxHp every 20 frames, e.g. maxHp 250 gives 12.
			if(uData.hpHealCount <= 0) {
				uData.hpHealCount = 20;
				int hpHeal =(int)(uData.maxHp * 0.05);
				upDateHp(uData, hpHeal);
			}
		}
		//毒
		if(uData.poison || uData.poison2) {
			// Every 90 frames poison writes a marker into dmgFlag instead of changing hp here;
			// poisonCount counts these ticks, and at zero both poisons clear and a notice is sent.
			uData.doPoisonCount--;
			if(uData.doPoisonCount <= 0) {
				uData.doPoisonCount = 90;
				if(uData.poison) {
					uData.dmgFlag = 9999991;
				} else if(uData.poison2) {
					uData.dmgFlag = 9999992;
				}
				//状態異常カウント
				uData.poisonCount--;
				if(uData.poisonCount <= 0) {
					uData.poison = false;
					uData.poison2 = false;
					mView.libUDP.sendDelPoison();
				}
			}
		}
		//暗黒
		if(uData.dark) {
			// darkCount counts frames; on expiry the flag clears and a notice is sent.
			uData.darkCount--;
			if(uData.darkCount <= 0) {
				uData.dark = false;
				mView.libUDP.sendDelDark();
			}
		}
		// The action gauge gains actValPlus per frame, 3.5 times that with actSpdUp.
		float actVal = uData.actValPlus;
		if(uData.actSpdUp) {
			actVal = actVal * 3.5f;
		}
		upDateAct(uData, actVal);
		//スキルリキャスト
		float sklVal = 1.5f;
		// Skill gain is 1.5 per frame, so 0 to 1000 takes 667 frames, or 134 at 7.5 with sklSpdUp.
		if(uData.sklSpdUp) {
			sklVal = sklVal * 5.0f;
		}
		upDateSkl(uData, sklVal);
	}

	/*
	 * ユニットのＨＰ更新
	 *
	 */
	public void upDateHp(DataUnit uData, int valPlus) {
		//死んでいる場合は何もしない
		if(uData.deathFlag) return;
		//ＨＰ更新
		uData.hp += valPlus;
		// hp is capped at maxHp; reaching zero plays sound 8 and tries the revival chain.
		if(uData.hp > uData.maxHp) {
			uData.hp = uData.maxHp;
		} else if(uData.hp <= 0) {
			uData.hp = 0;
			mActivity.playSE(8);

			// The fall rescue is available once: firstFallFlag is set whether or not the unit
			// revives, and revival uses half of fallHp, at least 1.
			if(uData.fallFlag && !uData.firstFallFlag) {
				//自動復活
				if(!uData.disconnectFlag) {
					mView.activity.playSE(6);
					mView.effect.setEffect(24, uData);
					mView.damage.setRetryText(uData);
					uData.deathFlag = false;
					//ＨＰ半分で復活
					int retryHp = uData.fallHp / 2;
					if(retryHp < 1) {
						retryHp = 1;
					}
					mView.damage.setDamage(uData, retryHp);
					mView.stage.revivePos(uData);
				} else {
					//DCの場合は復活のチャンスなしで死亡する
					mView.damage.setReviveText(uData, false);
				}
				uData.firstFallFlag = true;
			} else {
				// revive needs reviveFlag 1 and restores a quarter of maxHp; revive2 restores full
				// hp; each is consumed even when a disconnect blocks it.
				if(uData.revive) {
					if(uData.reviveFlag == 1 && !uData.disconnectFlag) {
						mView.activity.playSE(6);
						mView.effect.setEffect(24, uData);
						mView.damage.setReviveText(uData, true);
						uData.deathFlag = false;
						//ＨＰ4分の1で復活
						int revHp = uData.maxHp / 4;
						mView.damage.setDamage(uData, revHp);
						mView.stage.revivePos(uData);
					} else {
						mView.damage.setReviveText(uData, false);
					}
					uData.revive = false;
				} else if (uData.revive2) {
					if(!uData.disconnectFlag) {
						mView.activity.playSE(6);
						mView.effect.setEffect(25, uData);
						mView.damage.setReviveText(uData, true);
						uData.deathFlag = false;
						//ＨＰ満タンで復活
						int revHp = uData.maxHp;
						mView.damage.setDamage(uData, revHp);
						mView.stage.revivePos(uData);
					} else {
						mView.damage.setReviveText(uData, false);
					}
					uData.revive2 = false;
				}
			}
		}

		//状態更新
		if(uData.hp <= 0) {
			//死亡
			uData.deathMotionCount = 9;
			// Each death restarts the 60-frame countdown checked in upDate.
			uData.deathFlag = true;
			//試合終了カウントセット
			mGameEndCount = GAME_END_COUNT;
			gameEndFlag = true;
		} else {
			//生存
			uData.deathFlag = false;
			uData.fallFlag = false;
			//ダメージを受けた場合、スキルゲージを加算する
			if(valPlus < 0) {
				if(mView.cpuBattle) {
					upDateSkl(uData, 100);
				} else {
					//プレイヤーのスキルゲージのみ
					if(uData.idx == 0) {
						upDateSkl(uData, 100);
					}
				}
			}
		}

		// The long product keeps large hp from overflowing, e.g. hp 37 of 120 gives 30.
		uData.hpPercent = (int)(uData.hp * 100L / uData.maxHp);
		mView.status.upDateHpLabel(uData);
	}

	/*
	 * ユニットのアクション更新
	 *
	 */
	public void upDateAct(DataUnit uData, float valPlus) {
		//アクションゲージ
		uData.actVal += valPlus;
		// The gauge caps at 1000 and the percent floors, e.g. 456.7 gives 45; cpuAI uses this
		// percent as an attack kind.
		if(uData.actVal > 1000) {
			uData.actVal = 1000;
		}
		uData.actPercent = (int)(uData.actVal * 100 / 1000);
	}

	/*
	 * ユニットのスキルリキャスト更新
	 *
	 */
	public void upDateSkl(DataUnit uData, float valPlus) {
		//スキルゲージ
		uData.sklVal += valPlus;
		if(uData.sklVal > 1000) {
			uData.sklVal = 1000;
		}
		// Same cap and flooring as the action gauge.
		uData.sklPercent = (int)(uData.sklVal * 100 / 1000);
		//スキルリキャスト通知
		if(uData.idx == 0 && !sklMaxInfoFlag) {
			if(!uData.deathFlag) {
				if(uData.sklVal >= 1000) {
					sklMaxInfoFlag = true;
					mActivity.playSE(11);
					setScreenColor(5, Color.WHITE);
				}
			}
		}
	}

	/**
	 * A newer call overwrites the colour and remaining frames of any running flash.
	 */
	private void setScreenColor(int count, int col) {
		mScreenPaint.setColor(col);
		mScreenCount = count;
	}

	/*
	 * レーダーマップ描写
	 *
	 */
	public void drawRadar(Canvas canvas) {
		Paint rPaint = mRadarPaint;
		for(Rect rect : mRadarRect) {
			canvas.drawRect(rect, rPaint);
		}
	}

	/*
	 * ステージ情報からレーダーマップ生成
	 *
	 */
	public void initRadar() {
		int[][] info = mView.stage.stageInfo;
		// Thirty 10-pixel columns start at x 480, each stacking info[i][0] squares upward; e.g. i
		// 2 with count 3 gives x 500 and tops at y 110, 100 and 90.
		for(int i = 0; i < 30; i++) {
			int inCount = info[i][0];
			if(inCount > 0) {
				int x = 480 + i * 10;
				for(int k = 0; k < inCount; k++) {
					int y = 120 - (k + 1) * 10;
					Rect rect = new Rect(x, y, x + 10, y + 10);
					mRadarRect.add(rect);
				}
			}
		}
		//ブロック
		for(DataUnit tData : mView.stage.blockData) {
			// Block kinds 1, 14, 15 and 5 are scaled by 1/8 with a y offset of 20, e.g. position
			// (800,400) gives (580,70).
			if(tData.kind == 1
					|| tData.kind == 14
					|| tData.kind == 15
					|| tData.kind == 5) {
				int x = 480 + (int)(tData.pos.x * 0.125f);
				int y = 140 - 120 + (int)(tData.pos.y * 0.125f);
				Rect rect = new Rect(x, y, x + 10, y + 10);
				mRadarRect.add(rect);
			}
		}
	}

	/*
	 * CPU操作用ＡＩ
	 *
	 */
	void cpuAI(DataUnit unit0, DataUnit unit1) {
		//---------------------------
		//移動
		//　①プレイヤーキャラに合わせて動く
		//　②ランダムに逆方向に移動する
		//　③壁を蹴ってジャンプする
		//　④ランダムにジャンプする
		//---------------------------
		float mx = 0;
		float my = 0;

		//CPUタイプ
		//　0：ノーマル
		//　1：近距離で攻撃しやすい
		//　2：移動方向を逆にしやすい
		int cpuType;
		// autoType picks the behaviour only when the AI drives the unit with idx 0; otherwise the
		// type is 0.
		if(unit1.idx == 0) {
			cpuType = mView.autoType;
		} else {
			cpuType = 0;
		}

		//死亡モーション
		if(unit1.deathFlag) {
			// A dead unit stops moving, and no further AI runs this frame.
			unit1.movePower.x = 0;
			unit1.movePower.y = 0;
			unit1.jumpCount = 0;
			return;
		}

		//スキル
		if(unit1.sklVal >= 1000 && unit1.atkDelay != unit1.maxAtkDelay) {
			// A full gauge starts a skill unless an attack delay has just begun; the gauge resets
			// and upDateSkl refreshes its percent.
			mActivity.playBigSE(7);
			unit1.sklUseFlag = 1;
			unit1.sklVal = 0;
			mView.battle.upDateSkl(unit1, 0);
		}

		//位置
		float p0x = unit0.pos.x;
		float p0y = unit0.pos.y;
		float p1x = unit1.pos.x;
		float p1y = unit1.pos.y;

		//攻撃するかどうか
		boolean atkFlag = false;
		float px = Math.abs(p0x - p1x);
		float py = Math.abs(p0y - p1y);
		// Attacks are rolled at 1 in 15 within 570 pixels horizontally; type 1 adds a 1 in 3 roll
		// within 200 by 200.
		if(px < 570) {
			if(mRan.nextInt(15) == 0) {
				atkFlag = true;
			}
		}
		if(!atkFlag && cpuType == 1) {
			if(px < 200 && py < 200) {
				if(mRan.nextInt(3) == 0) {
					atkFlag = true;
				}
			}
		}

		//移動(相手を向く、相手に向かって移動する)
		float pow = unit1.moveSpd;
		// moveSpdUp takes precedence over moveSpdDown.
		if(unit1.moveSpdUp) {
			pow = pow * 1.6f;
		} else if(unit1.moveSpdDown) {
			pow = pow * 0.5f;
		}
		// A 45-pixel horizontal dead zone leaves mx at 0; directions 0 to 2 face left, 3 to 5
		// right, with a 160-pixel vertical threshold for the diagonals.
		if(p1x > p0x + 45) {
			mx = -pow;
			if(p0y + 160 < p1y) {
				//左斜め上
				unit1.direction = 1;
			} else if(p1y + 160 < p0y) {
				//左斜め下
				unit1.direction = 2;
			} else {
				unit1.direction = 0;
			}
		} else if(p1x + 45 < p0x) {
			mx = pow;
			if(p0y + 160 < p1y) {
				//右斜め上
				unit1.direction = 4;
			} else if(p1y + 160 < p0y) {
				//右斜め下
				unit1.direction = 5;
			} else {
				unit1.direction = 3;
			}
		} else {
			//プレイヤーと同じ軸にいるので上下を向く
			if(px < py) {
				if(p0y < p1y) {
					//上
					unit1.direction = 6;
				} else {
					//下
					unit1.direction = 7;
				}
			}
		}

		//移動方向上書き:一定時間逆方向に移動する
		int percent = 100;
		// Each frame has a 1 in percent chance (1%, or about 3% for type 2) to start 40 frames of
		// reversed movement with mirrored left and right directions.
		if(cpuType == 2) {
			percent = 30;
		}
		if(cpuMoveReverseCount > 0) {
			cpuMoveReverseCount--;
			mx = -mx;
			//移動方向逆向き
			int dir = unit1.direction;
			if(dir == 0 || dir == 1 || dir == 2) {
				unit1.direction = dir + 3;
			} else if(dir == 3 || dir == 4 || dir == 5) {
				unit1.direction = dir - 3;
			}
		} else {
			//キャラその場でうろうろしてるときがある
			if(mRan.nextInt(percent) == 0) {
				cpuMoveReverseCount = 40;
			}
		}

		//ジャンプ
		if(unit1.jumpFlag == 0) {
			//地上にいる時はジャンプするときがある
			if(mRan.nextInt(4) == 0) {
				// jumpFlag 0 means grounded; a 1 in 4 roll per frame starts a jump.
				mActivity.playSE(22);
				unit1.jumpCount = unit1.maxJumpCount;
				float jumpPow = unit1.maxJumpPower;
				if(unit1.moveSpdUp) {
					jumpPow = jumpPow * 1.5f;
				} else if(unit1.moveSpdDown) {
					jumpPow = jumpPow * 0.6f;
				}
				unit1.jumpPower = jumpPow;
				unit1.jumpFlag++;
			}
		}
		// jumpCount 1 is the last rising frame; a 1 in 5 roll adds another jump.
		if(unit1.jumpCount == 1) {
			//最上位置の時、ジャンプするときがある
			if(mRan.nextInt(5) == 0) {
				mActivity.playSE(22);
				unit1.jumpCount = unit1.maxJumpCount;
				float jumpPow = unit1.maxJumpPower;
				if(unit1.moveSpdUp) {
					jumpPow = jumpPow * 1.5f;
				} else if(unit1.moveSpdDown) {
					jumpPow = jumpPow * 0.6f;
				}
				unit1.jumpPower = jumpPow;
				unit1.jumpFlag++;
			}
		}
		//ジャンプ:壁を蹴っとぶ
		int wall = unit1.wallJump;
		// A wall jump needs y at least 560, a wall contact and absMoveCount at most 3, and pushes
		// 18 away from wall 1 or 2 for 5 frames.
		if(unit1.pos.y >= 560
				&& wall != 0
				&& unit1.absMoveCount <= 3
				) {
			mActivity.playSE(22);
			unit1.jumpCount = unit1.maxJumpCount;
			float jumpPow = unit1.maxJumpPower;
			if(unit1.moveSpdUp) {
				jumpPow = jumpPow * 1.5f;
			} else if(unit1.moveSpdDown) {
				jumpPow = jumpPow * 0.6f;
			}
			unit1.jumpPower = jumpPow;
			if(wall == 1) {
				unit1.absMovePower.x = -18;
				unit1.direction = 1;
			} else if(wall == 2) {
				unit1.absMovePower.x = 18;
				unit1.direction = 4;
			}
			unit1.absMovePower.y = -8;
			unit1.absMoveCount = 5;
		}
		// Rising speed is jumpPower; after jumpCount runs out it decays by 0.87 each frame, e.g.
		// 20, 17.4, 15.1.
		if(unit1.jumpFlag >= 1) {
			float jumpPow = 0;
			if(unit1.jumpPower > 0) {
				jumpPow = -unit1.jumpPower;
			}
			my = jumpPow;
			//ジャンプ終了を検出
			unit1.jumpCount--;
			if(unit1.jumpCount <= 0) {
				unit1.jumpPower = unit1.jumpPower * 0.87f;
			}
		}

		//移動セット
		unit1.movePower.x = mx;
		unit1.movePower.y = my;

		//攻撃
		if(unit1.atkDelay > 0) {
			// On the first frame after an attack the skill flag clears, so a skill covers one
			// attack.
			if(unit1.atkDelay == unit1.maxAtkDelay) {
				unit1.sklUseFlag = 0;
			}
			unit1.atkDelay--;
		} else {
			if(atkFlag) {
				// An attack needs actVal 200 or more, or an active skill; its kind is actPercent,
				// or 101 during a skill.
				if(unit1.actVal >= 200 || unit1.sklUseFlag == 1) {
					unit1.atkDelay = unit1.maxAtkDelay;
					int idx = unit1.idx;
					int kind = unit1.actPercent;
					//スキル攻撃中だったら置き換え
					if(unit1.sklUseFlag == 1) {
						kind = 101;
					}
					unit1.actVal = 0;
					mView.battle.upDateAct(unit1, 0);
					mView.controller.setAtk(idx, kind);
				}
			}
		}
	}

	/**
	 * Frames left of reversed AI movement.
	 */
	private int cpuMoveReverseCount;

	/*
	 * 試合終了
	 *
	 */
	public void endBattle(int result) {
		DataUnit p0 = mView.unitData[0];
		DataUnit p1 = mView.unitData[1];

		mView.result = result;
		// The defaults are the Japanese fell caption and sound 14, used for losses and draws.
		String cap = "落下した為";
		String name = "";
		int se = 14;
		//勝利
		if(result == 1) {
			se = 13;
			if("ja".equals(mLang)) {
				if(p1.fallFlag) {
					cap = "相手が落下した為";
				} else {
					cap = "";
				}
				name = "勝利";
			} else {
				if(p1.fallFlag) {
					cap = "The opponent fell";
				} else {
					cap = "";
				}
				name = "WIN";
			}
		//敗北
		} else if(result == 2) {
			// A Japanese loss keeps the default caption only when the player fell.
			if("ja".equals(mLang)) {
				if(!p0.fallFlag) {
					cap = "";
				}
				name = "敗北";
			} else {
				if(p0.fallFlag) {
					cap = "You fell.";
				} else {
					cap = "";
				}
				name = "LOSE";
			}
		//引き分け
		} else if(result == 3) {
			// A Japanese draw keeps the default caption when the player fell; otherwise it uses
			// the opponent-fell caption or none.
			if("ja".equals(mLang)) {
				if(!p0.fallFlag) {
					if(p1.fallFlag) {
						cap = "相手が落下した為";
					} else {
						cap = "";
					}
				}
				name = "引き分け";
			} else {
				if(p0.fallFlag) {
					cap = "You fell.";
				} else {
					if(p1.fallFlag) {
						cap = "The opponent fell";
					} else {
						cap = "";
					}
				}
				name = "DRAW";
			}
		} else {
			cap = "";
		}
		mActivity.playBigSE(se);
		//結果表示
		mView.setResultText(name, cap);
		//画面遷移
		mView.changeScene(7);
	}

	/*
	 * 時間切れ試合終了
	 *
	 */
	public void rimitEndBattle(int result) {
		mView.result = result;

		String name = "";
		// English captions stay Time over for every result; Japanese uses its own time-over
		// caption.
		String cap = "Time over";

		int se = 14;
		if("ja".equals(mLang)) {
			//勝利
			if(result == 1) {
				se = 13;
				name = "勝利";
				cap = "タイムオーバー";
			} else {
				//敗北
				if(result == 2) {
					name = "敗北";
				//引き分け
				} else if(result == 3) {
					name = "引き分け";
				}
				cap = "タイムオーバー";
			}
		} else {
			//勝利
			if(result == 1) {
				se = 13;
				name = "WIN";
			} else {
				//敗北
				if(result == 2) {
					name = "LOSE";
				//引き分け
				} else if(result == 3) {
					name = "DRAW";
				}
			}
		}
		mActivity.playBigSE(se);
		//結果表示
		mView.setResultText(name, cap);
		//画面遷移
		mView.changeScene(7);
	}

	/*
	 * 試合終了
	 *
	 */
	public void endBattle(int result, boolean flag) {
		// Ends after a connection problem without a sound; flag picks the caption, and results
		// other than 1 or 2 leave the name empty with a failure caption.
		mView.result = result;

		String cap = "connect error";
		if(flag) {
			if("ja".equals(mLang)) {
				cap = "通信が出来なかった為";
			} else {
				cap = "connect error";
			}
		} else {
			if("ja".equals(mLang)) {
				cap = "相手が通信を切断した為";
			} else {
				cap = "connect error";
			}
		}

		String name = "";
		//勝利
		if(result == 1) {
			if("ja".equals(mLang)) {
				name = "勝利";
			} else {
				name = "WIN";
			}
		//敗北
		} else if(result == 2) {
			if("ja".equals(mLang)) {
				name = "敗北";
			} else {
				name = "LOSE";
			}
		//その他
		} else {
			cap = "connect error";
			if("ja".equals(mLang)) {
				cap = "相手との通信に失敗しました";
			}
		}

		//結果表示
		mView.setResultText(name, cap);
		//画面遷移
		mView.changeScene(7);
	}

	private void initData() {
		Resources res = mView.resources;
		String packName = mActivity.getPackageName();
		int width = 160;
		int height = 160;

		Bitmap tempImg;
		Bitmap img;

		//スキル攻撃フラッシュ
		sklChrImg = new Bitmap[9];
		for(int i = 0; i < 9; i++) {
			String fName =  "flash_" + i;
			// flash_0 to flash_8 are looked up by name, scaled to 160 by 160, and each source
			// bitmap is recycled after scaling.
			int imgId = res.getIdentifier(fName, "drawable", packName);
			tempImg = BitmapFactory.decodeResource(res, imgId);
			img = Bitmap.createScaledBitmap(tempImg, width, height, true);
			sklChrImg[i] = img;
			tempImg.recycle();
		}

		//ソナー
		//壁
		mRadarPaint.setColor(Color.WHITE);
		// Shared by the radar squares and the ground strip.
		mRadarPaint.setAlpha(180);

		//暗黒
		RadialGradient darkShade = new RadialGradient(400, 400, 400,
				0x00ffffff, 0xEE000000, Shader.TileMode.CLAMP);
		// Both darkness gradients fade from transparent at the centre to near-opaque black at the
		// radius, clamped beyond it.
		mDarkPaint.setDither(true);
		mDarkPaint.setShader(darkShade);

		//暗黒２（こっちは明るい範囲が狭い）
		darkShade = new RadialGradient(400, 400, 250,
				0x00ffffff, 0xEE000000, Shader.TileMode.CLAMP);
		mDark2Paint.setDither(true);
		mDark2Paint.setShader(darkShade);

		//制限時間テキスト
		mRimitTimeLabel = new LibFrameText(50);
	}

	/*
	 * データ解放
	 *
	 */
	public void release() {
		mView.imgRelease(sklChrImg);
		// Nulled after release, so draw must not reach a skill frame afterwards.
		sklChrImg = null;
	}
}
