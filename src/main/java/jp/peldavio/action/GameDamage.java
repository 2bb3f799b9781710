/*
 * Queues and draws floating combat text for two targets and applies hp changes. setDamage decodes
 * the sentinel codes for miss, poison, poison wave and fall, shows the amount via setDamageText,
 * then hands the signed value to the battle's upDateHp. draw runs once per frame: it stacks each
 * target's texts upward, animates them and removes them when their display time ends.
 * getPlayerDamage and getObjDamage return negative values for damage and positive ones for
 * healing. The lists and overlap counters are indexed by target.idx, which must be 0 or 1.
 */
package jp.peldavio.action;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** ダメージテキストクラス */
public class GameDamage {
	private static final int TEXT_DMG = 1;
	private static final int TEXT_HEAL = 2;
	private static final int TEXT_POISON = 3;
	private static final int TEXT_ATK = 4;
	private static final int TEXT_WHITE = 5;
	private static final int DISP_COUNT = 50;
	private static final int MOVE_COUNT = 6;
	/**
	 * Sentinel values that setDamage recognizes in place of amounts, passed wherever a damage
	 * number is expected.
	 */
	static final int POISON = 9999991;
	static final int POISON2 = 9999992;
	static final int FALL = 9999993;
	private static final int MISS = 9999990;
//	ダメージテキストを表示す時、ユニットが被っているか判定するための配列
	private int[] mTargetOverlap = new int[2];

	private BattleActivity mActivity;
	private BattleView mView;
	private String mLang;
	private LibFrameText mHitLabel, mRedLabel, mGreenLabel, mPurpleLabel, mAtkUpLabel, mWhiteLabel;

	class DamageData {
		int kind, hit, moveCount, dispCount;
		DataUnit target;
		String damageText;
	}

//	2人分
	private List<List<DamageData>> allDamageList = new ArrayList<List<DamageData>>();
	int lastAttackerIdx;

	int[] totalDamage = new int[2];

	public GameDamage(BattleView view) {
		mActivity = view.activity;
		mView = view;

		mLang = view.lang;

		for (int i = 0; i < 2; i++) {
			allDamageList.add(new ArrayList<DamageData>());
		}

		mHitLabel = new LibFrameText(36);
		mHitLabel.paintStroke.setStrokeWidth(6);
		mHitLabel.paint.setColor(Color.rgb(255, 255, 0));
		mHitLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
		mRedLabel = new LibFrameText(38);
		mRedLabel.paintStroke.setStrokeWidth(6);
		mRedLabel.paint.setColor(Color.rgb(255, 50, 50));
		mGreenLabel = new LibFrameText(38);
		mGreenLabel.paintStroke.setStrokeWidth(6);
		mGreenLabel.paint.setColor(Color.GREEN);
		mPurpleLabel = new LibFrameText(38);
		mPurpleLabel.paintStroke.setStrokeWidth(6);
		mPurpleLabel.paint.setColor(Color.rgb(240, 30, 220));
		mAtkUpLabel = new LibFrameText(26);
		mAtkUpLabel.paintStroke.setStrokeWidth(6);
		mAtkUpLabel.paint.setColor(Color.rgb(255, 255, 50));
		mWhiteLabel = new LibFrameText(26);
		mWhiteLabel.paintStroke.setStrokeWidth(6);
		mWhiteLabel.paint.setColor(Color.WHITE);
	}

	public void draw(float x, float y, Canvas canvas) {
		int size;
		for (List<DamageData> dataList : allDamageList) {
			size = dataList.size();
			if (size > 0) {
				DamageData data;
//				各ターゲットとも一つ目のダメージテキストの上側に表示
				for (int i = 0; i < mTargetOverlap.length; i++) {
					mTargetOverlap[i] = 0;
				}
				for (int i = 0; i < dataList.size(); i++) {
					data = dataList.get(i);
					DataUnit target = data.target;
					float targetX = target.pos.x - x;
					float targetY = target.pos.y - y;
					// Each earlier text on the same target raises this one by 36, and a damage
					// entry takes two slots because of its HIT line.
					int hitCount = mTargetOverlap[target.idx] * 36;
					mTargetOverlap[target.idx]++;
					targetX += target.width / 2;
					targetY -= 30;
					targetY -= hitCount;
					// moveCount starts at 6, so new text begins 60 higher and drops 10 per frame
					// before its 50-frame hold.
					targetY -= data.moveCount * 10;
					if (data.kind == TEXT_DMG) {
						mRedLabel.drawCenter(data.damageText, targetX, targetY, canvas);
						mHitLabel.drawCenter(data.hit + "HIT", targetX, targetY - 36, canvas);
						mTargetOverlap[target.idx]++;
					} else if (data.kind == TEXT_HEAL) {
						mGreenLabel.drawCenter(data.damageText, targetX, targetY, canvas);
					} else if (data.kind == TEXT_POISON) {
						mPurpleLabel.drawCenter(data.damageText, targetX, targetY, canvas);
					} else if (data.kind == TEXT_ATK) {
						mAtkUpLabel.drawCenter(data.damageText, targetX, targetY, canvas);
					} else if (data.kind == TEXT_WHITE) {
						mWhiteLabel.drawCenter(data.damageText, targetX, targetY, canvas);
					}
					if (data.moveCount > 0) {
						data.moveCount--;
					} else {
						data.dispCount--;
						// An entry is removed on the 51st frame after settling, and i-- stops the
						// next entry from being skipped after the shift.
						if (data.dispCount < 0) {
							dataList.remove(i);
							i--;
						}
					}
				}
			}
		}
	}

//	プレイヤーとプレイヤーの戦闘ダメージ計算
	public int getPlayerDamage(int atkNum, DataUnit playerUnit, DataUnit enemyUnit) {
		float dmg = 0;
		Random rnd = new Random();
		// E.g. atk 100, def 50, maxHp 1000 and atkNum 50 give (220 - 50) * 0.3 = 51, then times
		// 0.8 = 40.8, above the floor of 20 and under the cap of 350; the spread is 6, so the
		// result is -35 to -45 after truncation.
		dmg = (playerUnit.atk * 2.2f - enemyUnit.def);
		if (dmg < 1) {
			dmg = 1;
		}
		dmg *= 0.3f; // 基本ダメージ
		int minDmg = (int) (enemyUnit.maxHp * 0.02f);
		int maxDmg = (int) (enemyUnit.maxHp * 0.35f);
//		101=特大ファイア、100=大ファイア、それ以外（数字)=ファイア
		if (atkNum == 101) {
			dmg *= 3.8f;
			minDmg = (int) (enemyUnit.maxHp * 0.20f);
			maxDmg = (int) (enemyUnit.maxHp * 0.60f);
		} else if (atkNum == 100) {
			dmg *= 1.8f;
			// For kind 100 both bounds become 1.2 times larger, truncated to int.
			minDmg *= 1.2f;
			maxDmg *= 1.2f;
		} else {
			dmg *= 0.30f + (atkNum / 100f);
		}

		if (dmg < minDmg) {
			dmg = minDmg; // 最小ダメージ保証
		}

		if(dmg < 1) {
			dmg = 1;
		}

//　HACK 打撃武器のダメージ計算
		if (playerUnit.rat || playerUnit.rat2) {
			// Scales with the fraction of hp lost and never drops below 1: at half hp, rat gives
			// 0.85, raised to 1, and rat2 gives 2; either flag lifts the cap to 60% of maxHp.
			float ratPer = 1f - (float) playerUnit.hp / playerUnit.maxHp;
			if (playerUnit.rat) {
				ratPer *= 1.7f;
			} else if (playerUnit.rat2) {
				ratPer *= 4f;
			}
			if (ratPer < 1f) {
				ratPer = 1f;
			}
			dmg = dmg * ratPer;

			maxDmg = (int)(enemyUnit.maxHp * 0.60f);
		}

		if (dmg > maxDmg) {
			dmg = maxDmg;// 最大ダメージ制限
		}
		int damageSpread;
		// nextInt needs a positive bound: below 10 the spread is fixed at 2, giving plus or minus
		// 1, and from 10 up 15% truncates to at least 1.
		if (dmg < 10) {
			damageSpread = 2;
		} else {
			damageSpread = (int) (dmg * 0.15f);
		}
		int damageRandom = rnd.nextInt(damageSpread);
		if (rnd.nextInt(2) == 0) {
			damageRandom = -damageRandom;
		}
		dmg += damageRandom;

		if (dmg < 1) {
			dmg = 1;
		}

//		ダメージはマイナス値で返す
		return -(int)dmg;
	}

//	決まった割合のダメージ計算
	public int getObjDamage(DataUnit target, float val) {
		// The magnitude is at least 1, and the result is negative except when val is exactly 0.3f,
		// which returns a positive amount that setDamage treats as healing.
		float dmg = target.maxHp * val;
		if (dmg < 1) {
			dmg = 1;
		}

		if (val != 0.3f) {
			dmg = -dmg;
		}

		return (int) dmg;
	}

	public void setDamage(DataUnit target, int damage) {
		if (damage == MISS) {
			setDamageText(TEXT_WHITE, target, "MISS");
			return;
		}

//		毒ダメージ
		else if (damage == POISON) {
			setPoison(target, -(int)(target.maxHp * 0.03f));
			return;
		}

//		毒波動のダメージ
		else if (damage == POISON2) {
			setPoison(target, -(int)(target.maxHp * 0.18f));
			return;
		}

//		落下ダメージ
		else if (damage == FALL) {
			setFall(target, -target.maxHp);
			return;
		}

		int kind = TEXT_HEAL;
		// Zero counts as damage; positive values take the heal path and are applied even to dead
		// units.
		if (damage <= 0) {
			if (target.deathFlag || target.disconnectFlag) {
//				通信切断してる場合もダメージ演算を行うとhpが同期できないからダメージ演算を行わない
				return;
			}
			kind = TEXT_DMG;
			mActivity.playBigSE(3);
		}

		String text = String.valueOf(damage);
		if (damage < 0) {
			text = String.valueOf(-damage);
		}
		setDamageText(kind, target, text);

//		ダメージを計算
		mView.battle.upDateHp(target, damage);
	}

	public void setPoison(DataUnit target, int damage) {
		int kind = TEXT_POISON;
		mActivity.playBigSE(5);

		String text = String.valueOf(damage);
		if (damage < 0) {
			text = String.valueOf(-damage);
		}
		setDamageText(kind, target, text);

//		ダメージを計算
		mView.battle.upDateHp(target, damage);
	}

//	HACK ユニットを落下させる
	public void setFall(DataUnit target, int damage) {
		mActivity.playBigSE(26);
		mActivity.playBigSE(26);

		// Saves the hp from before the fall, since the loss applied below equals the full maxHp.
		target.fallHp = target.hp;
		target.fallFlag = true;

//		ダメージを計算
		mView.battle.upDateHp(target, damage);
	}

	public void setRetryText(DataUnit target) {
		int kind = TEXT_ATK;

		// Any language other than "ja", null included, gets English text.
		String text = "ja".equals(mLang) ? "リトライ!" : "Re try!";
		setDamageText(kind, target, text);
	}

	public void setAtkUp(DataUnit target) {
		int kind = TEXT_ATK;

		String text = "ja".equals(mLang) ? "攻撃力30％上昇" : "Strength30％ Up";
		setDamageText(kind, target, text);
	}

	public void setDefUp(DataUnit target) {
		int kind = TEXT_ATK;

		String text = "ja".equals(mLang) ? "防御力30％上昇" : "Defense30% Up";
		setDamageText(kind, target, text);
	}

	public void setReviveText(DataUnit target, boolean success) {
		int kind = TEXT_WHITE;

		String text = "ja".equals(mLang) ? "蘇生失敗" : "Failure";
		if (success) {
			text = "ja".equals(mLang) ? "蘇生成功" : "Success";
		}
		setDamageText(kind, target, text);
	}

	private void setDamageText(int kind, DataUnit target, String text) {
//		ダメージ表示は一つにまとめる
		if (kind == TEXT_DMG) {
			List<DamageData> dataList = allDamageList.get(target.idx);
			DamageData data;
			for (int i = 0; i < dataList.size(); i++) {
				data = dataList.get(i);

				if (data.kind == TEXT_DMG) {
					// Texts hold magnitudes, so they add up: 30 then 12 shows 42 with hit 2, and
					// the hold timer restarts while moveCount is left as it is.
					data.damageText = String.valueOf(Integer.parseInt(data.damageText) + Integer.parseInt(text));
					data.dispCount = DISP_COUNT;
					data.hit++;
					return;
				}
			}
		}

		DamageData data = new DamageData();
		data.kind = kind;
		data.moveCount = MOVE_COUNT;
		data.dispCount = DISP_COUNT;
		data.target = target;
		data.damageText = text;
		// hit starts at 0, so a new entry shows 1 HIT.
		data.hit++;
		allDamageList.get(target.idx).add(data);
	}
}
