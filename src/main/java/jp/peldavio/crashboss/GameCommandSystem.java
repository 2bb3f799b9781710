/*
 * Carries out battle commands: setCmd marks a unit's choice and either queues it directly on the
 * host or sends it to the host over UDP, and addCmdList builds the queued TETDataCmd entries. The
 * do* methods carry out skills, boss attacks and items. They play sounds and set effects, hand hit
 * areas to ViewStage, or change unit stats and status. Unit state is changed only when
 * isControlUnit allows it, while most sounds and effects run for every unit. setInstance must run
 * first, because every other method reads the references it copies from the BattleActivity.
 */
package jp.peldavio.crashboss;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

/**
 * コマンド処理
 */
class GameCommandSystem
{
	// その他
	BattleActivity activity;
	/**
	 * Shared references copied from the activity in setInstance; they stay null until that call.
	 */
	TETSound sound;
	GameBattle battle;
	GameEffect effect;
	ViewStage viewStage;
	ViewGamePad viewGamePad;
	TETViewChatBox viewChatBox;
	TETViewItemBox viewItemBox;


	// コマンドリスト
	ArrayList<TETDataCmd> cmdList =new ArrayList<TETDataCmd>();
	boolean cmdListWaitFlag;
	int cmdListWaitCount;

	// ユニットデータ
	DataUnit[] unitData, playerData, enemyData;
	/**
	 * my and boss are taken from the activity in setInstance, like the unit arrays above.
	 */
	DataUnit my,boss;


	// インスタンス設定
	void setInstance(Context context)
	{
		// インスタンス
		activity =(BattleActivity)context;
		// The context must be the BattleActivity itself, or the cast above throws.
		sound =activity.sound;
		battle =(GameBattle)activity.battle;
		viewStage =(ViewStage)activity.viewStage;
		// effect is read from viewStage, so this line must stay after viewStage is assigned.
		effect =viewStage.effect;
		viewGamePad =(ViewGamePad)activity.viewGamePad;
		viewChatBox =activity.viewChatBox;
		viewItemBox =activity.viewItemBox;

		// ユニットデータ
		unitData =activity.unitData;
		playerData =activity.playerData;
		enemyData =activity.enemyData;
		my =activity.my;
		boss =activity.boss;
	}

	// コマンドセット
	void setCmd(int cmd, DataUnit user, int targetIdx)
	{
		// コマンド選択カウント
		user.isCmdSelect =true;
		// Saves the battle update count at the moment of selection alongside the selection flag.
		user.isCmdSelectCountSave =battle.upDateCount;

		// サポートフラグ
		if(user.isMy)
		{
			// The gamepad is only refreshed when the command comes from this device's own unit.
			viewGamePad.setTargetSupportFlag(false);
			viewGamePad.upDateCmdBtn();
		}

		// コマンドセット
		// サーバなら直接セット、クライアントはサーバへ送信
		if(activity.isHost()) addCmdList(cmd, user, targetIdx);
		else battle.setUdpCmd(user, cmd, targetIdx);
		// The last command kind is stored on both the host path and the client path.
		user.cmdKindSave =cmd;
	}

	// コマンドリストに追加（種類101以上は先頭に追加）
	void addCmdList(int cmd, DataUnit user, int targetIdx)
	{
		TETDataCmd item =new TETDataCmd();
		item.kind =cmd;
		item.userIdx =user.idx;
		item.targetIdx =targetIdx;
		// Kinds of 101 and above jump ahead of queued ordinary commands, and later ones go in
		// front of earlier ones: with [A(5)], adding B(120) gives [B, A], then C(130) gives [C, B,
		// A].
		if(cmd>=101) cmdList.add(0, item);
		else cmdList.add(item);
	}


	// 自分・もしくはCPUかどうか
	private boolean isControlUnit(DataUnit ds)
	{
		// True for this device's own unit everywhere, and for CPU units only on the host, so a
		// client changes state only for its own unit.
		return (ds.isMy || (activity.isHost() && ds.isCpu));
	}

	// デバフ成功判定
	private boolean isDeBufSuccess(DataUnit atk, DataUnit def)
	{
		// デバフ成功判定計算
		// 最大HPが相手以下なら成功率50%（1/4未満なら必中）、それ以外やオーラ状態なら成功率25%とする
		if(def.isDeath() || def.shield>0) return false;
		// Dead or shielded targets always resist. Integer division sets the sure-hit limit: with
		// attacker maxHp 1000 the limit is 250, so a target of 200 is always hit, 600 is hit half
		// the time, and 1200 or an aura target a quarter of the time.
		Random rd =new Random();
		if(def.maxHp<=atk.maxHp && !def.isAura)
		{
			if(def.maxHp<(atk.maxHp/4)) return true;
			return (rd.nextInt(2)==0);
		}
		return (rd.nextInt(4)==0);
	}


	// スキルヘル
	void doHeal(DataUnit user, DataUnit target)
	{
		// ターゲットHP回復
		sound.playSE(11);
		effect.setEffHeal(target);
		battle.setHealHpRate(user, target, 0.15f);
		// The use count rises every call. The label below is 15% of max HP truncated, e.g. maxHp
		// 333 gives 49.
		user.eSklHealUseNum++;

		// サーバ側のみ回復ダメージラベルセット
		if(!isControlUnit(target))
			target.setLabelHeal((int)((float)target.maxHp*0.15f));
	}

	// スキル_シールド
	void doShield()
	{
		// 全員シールド2回付与
		sound.playSE(10);
		// Every unit in enemyData gets the effect, but only living controlled ones get the shield.
		// The value is set, not added, so recasting resets it to 2.
		for(DataUnit ds : enemyData)
		{
			effect.setEffDef(ds);
			if(isControlUnit(ds) && !ds.isDeath()) ds.shield =2;
		}
	}

	// スキルバリア
	void doBarrier(DataUnit user, DataUnit target)
	{
		// ターゲットにバリアセット
		sound.playSE(10);
		target.setBarrier();
		user.eSklBarrierUseNum++;
	}

	// コンボ
	void doCombo(DataUnit user)
	{
		// 必殺アビリティ_コンボフラグセット
		sound.playSE(6, 1f);
		viewStage.screenFlashFront(10, Color.WHITE, 130);
		user.eSklComboFlag =true;
	}

	// マジック
	void doMagic(DataUnit user)
	{
		sound.playSE(7, 1f);
		viewStage.screenFlashFront(10, Color.WHITE, 130);
		// Resetting the count with the flag restarts the attack-up timer even if it was already
		// active.
		user.stAtkUp =1;
		user.stAtkUpCount =0;
	}

	// 毒攻撃
	void doAtkPoison(DataUnit user)
	{
		// プレイヤーに毒状態のデータセット
		for(DataUnit ds : playerData)
		{
			// doBadStatusAtk checks reach and applies knockback and damage. Only a hit leads to
			// the debuff roll, which is limited to controlled units. stPoisonUser records who
			// caused the poison.
			if(doBadStatusAtk(user, ds))
			{
				effect.setEffAtkPoison(ds);
				if(isControlUnit(ds) && isDeBufSuccess(user, ds))
				{
					ds.stPoisonUser =user;
					ds.stPoisonCount =0;
					ds.stPoisonDmgCount =0;
					ds.stPoison =1;
				}
			}
		}
	}

	// 暗闇攻撃
	void doAtkDark(DataUnit user)
	{
		for(DataUnit ds : playerData)
		{
			if(doBadStatusAtk(user, ds))
			{
				effect.setEffAtkDark(ds);
				if(isControlUnit(ds) && isDeBufSuccess(user, ds))
				{
					ds.stDarkCount =0;
					ds.stDark =1;
				}
			}
		}
	}

	// 静寂攻撃
	void doAtkWater(DataUnit user)
	{
		for(DataUnit ds : playerData)
		{
			if(doBadStatusAtk(user, ds))
			{
				effect.setEffAtkWater(ds);
				if(isControlUnit(ds) && isDeBufSuccess(user, ds))
				{
					// Water clears the target's skill state before the status is set.
					ds.resetSkl();
					ds.stWaterCount =0;
					ds.stWater =1;
				}
			}
		}
	}

	// 氷結攻撃
	void doAtkFreeze(DataUnit user)
	{
		for(DataUnit ds : playerData)
		{
			if(doBadStatusAtk(user, ds))
			{
				effect.setEffAtkFreeze(ds);
				if(isControlUnit(ds) && isDeBufSuccess(user, ds))
				{
					// Freeze clears the target's action state before the status is set.
					ds.resetAct();
					ds.stFreezeCount =0;
					ds.stFreeze =1;
				}
			}
		}
	}

	// ★ボスの攻撃の内ステータス異常攻撃の当たり判定
	private boolean doBadStatusAtk(DataUnit user, DataUnit target)
	{
		// The sound plays once per unit checked, hit or miss.
		sound.playSE(13);

		// 攻撃判定
		float x1 =user.getBaseCenterX();
		float y1 =user.getBaseCenterY();
		// Reach is twice the user's size plus half the target's, compared squared to skip a square
		// root: size 60 and half-size 20 give 140, so the squared distance must be under 19600.
		float atkLength =user.baseSize*2f+target.baseSizeHalf;
		float x2 =target.getBaseCenterX();
		float y2 =target.getBaseCenterY();
		float len =(x1-x2)*(x1-x2)+(y1-y2)*(y1-y2);
		if(len<atkLength*atkLength)
		{
			// エフェクト選択
			effect.setEffAtk(target);

			// ダメージ算出
			if(isControlUnit(target))
			{
				float vecX =x2-x1, vecY =y2-y1;
				// With vecY forced to -1, div is at least 1 even when both centers coincide, so
				// the division below never uses zero.
				if(vecY==0) vecY =-1;
				float div =Math.abs(vecX);
				if(Math.abs(vecY)>div) div =Math.abs(vecY);
				// Dividing by the larger axis makes that axis of the push equal
				// (atkLength-div)*0.04+30. For vec (100, 50) and reach 140: spd = (40*0.04+30)/100
				// = 0.316, so the push is (31.6, 15.8).
				float spd =((atkLength-div)*0.04f+30f)/div;
				float moveX =vecX*spd, moveY =vecY*spd;
				target.hitMoveSet(moveX, moveY, 20);

				// ★ダメージセット
				battle.setDmg(user, target, 1f);
			}

			return true;
		}
		return false;
	}


	// ★炎ブレスの方向を取得 0=北西　1=北東　2=南西　3=南東
	int flameDirectionGet(DataUnit user)
	{
		int dir =0;
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		// Picks the diagonal away from the user's quadrant, split at y 1000 and x 770: a user at
		// (500, 400) gets 3, southeast.
		if(uy<1000)
		{
			if(ux<770) dir =3;
			else dir =2;
		}
		else
		{
			if(ux<770) dir =1;
			else dir =0;
		}
		return dir;
	}

	// フレイム終了時の座標取得
	private PointF flameEndPos(float ux, float uy, int direction)
	{
		// Each case moves 400 on both axes. Any other value returns the start point unchanged.
		switch(direction)
		{
			case 0:		// 北西
				ux -=400;
				uy -=400;
				break;
			case 1:		// 北東
				ux +=400;
				uy -=400;
				break;
			case 2:		// 南西
				ux -=400;
				uy +=400;
				break;
			case 3:		// 南東
				ux +=400;
				uy +=400;
				break;
		}
		return new PointF(ux, uy);
	}

	// フレイム攻撃指定
	void doFlameStart(DataUnit user, int direction)
	{
		// 終了時の座標を取得
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		// Start only shows the effect and End registers the hit. Each recomputes the end point
		// from the user's current position, so movement between the calls shifts the hit.
		PointF end =flameEndPos(ux, uy, direction);

		// エフェクトセット
		sound.playSE(17);
		viewStage.screenFlashFront(5, Color.RED, 200);
		effect.setEffFlame(ux, uy, end.x, end.y);
	}

	// フレイム攻撃
	void doFlameEnd(DataUnit user, int direction)
	{
		// 終了時の座標を取得
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		PointF end =flameEndPos(ux, uy, direction);

		// 攻撃判定
		sound.playSE(20);
		viewStage.screenFlashFront(5, Color.RED, 200);
		viewStage.atkDataSetFlame(user, end.x, end.y);
	}


	// ★爆弾攻撃指定
	void doBombStart(DataUnit user, int direction)
	{
		// 終了時の座標を取得
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		// Bomb reuses the flame end point, so both travel the same 400-by-400 diagonal.
		PointF end =flameEndPos(ux, uy, direction);

		// エフェクトセット
		sound.playSE(17, 1f);
		effect.setEffBomb(ux, uy, end.x, end.y);
	}

	// ★爆弾攻撃
	void doBombEnd(DataUnit user, int direction)
	{
		// 終了時の座標を取得
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		PointF end =flameEndPos(ux, uy, direction);

		// 攻撃判定
		sound.playSE(35, 1f);
		viewStage.atkDataSetBomb(user, end.x, end.y);
	}


	// ★ライン攻撃
	void doLineAtk(DataUnit user)
	{
		sound.playSE(25, 1f);
		viewStage.atkDataSetLineAtk(user, user.getBaseCenterX(), user.getBaseCenterY());
	}


	// ★ブレス
	void doBreath(DataUnit user)
	{
		// 長さと太さ
		int direction =user.direction;
		// Sizes scale from a base size of 60. At 60: length 200, thickness 150-30=120, space -70,
		// so a north breath covers baseX-70 to baseX+130 and baseY-120 to baseY.
		float rate =user.baseSize/60f;
		float brLong =200f*rate;
		float brThick =150f*rate-user.baseSize*0.5f;
		float space =(user.baseSize-brLong)/2;

		// 攻撃範囲セット
		RectF rect =new RectF();
		switch(direction)
		{
			case 0:			// 北向き
				rect.left =user.baseX+space;
				rect.right =rect.left+brLong;
				rect.top =user.baseY-brThick;
				rect.bottom =rect.top+brThick;
				break;
			case 1:			// 東向き
				rect.top =user.baseY+space;
				rect.bottom =rect.top+brLong;
				rect.left =user.getBaseRight();
				rect.right =rect.left+brThick;
				break;
			case 2:			// 南向き
				rect.left =user.baseX+space;
				rect.right =rect.left+brLong;
				rect.top =user.getBaseBottom();
				rect.bottom =rect.top+brThick;
				break;
			case 3:			// 西向き
				rect.top =user.baseY+space;
				rect.bottom =rect.top+brLong;
				rect.left =user.baseX-brThick;
				rect.right =rect.left+brThick;
				break;
			// For any other direction the rect keeps its zero values, yet the same effect, warning
			// and attack calls run.
			default:
				effect.setEffBreath(user, 18);
				viewStage.warningRectSet(20, direction, rect);
				viewStage.atkDataSetBreath(user, 20, rect);
				return;
		}

		// 攻撃・エフェクト
		effect.setEffBreath(user, 18);
		viewStage.warningRectSet(20, direction, rect);
		viewStage.atkDataSetBreath(user, 20, rect);
	}


	// ★メテオ
	void doMeteor(DataUnit user, int direction)
	{
		// 攻撃センター座標指定
		float x =0, y =0;
		// The centers are fixed points that do not depend on the user. Any other direction leaves
		// (0, 0).
		switch(direction)
		{
			case 0:		// 北西
				x =384;
				y =500;
				break;
			case 1:		// 北東
				x =1056;
				y =500;
				break;
			case 2:		// 南西
				x =384;
				y =1500;
				break;
			case 3:		// 南東
				x =1056;
				y =1500;
				break;
		}

		// 攻撃データ作成
		viewStage.atkDataSetMeteor(user, x, y);
	}


	// エレクトウェーブ
	void doElect(DataUnit user)
	{
		// 発生座標（ユニットの中心）
		float cx =user.getBaseCenterX(), cy =user.getBaseCenterY();

		// 12方向にエレクトボールを発生
		for(int i=0; i<12; i++)
		{
			// Twelve balls 30 degrees apart start at 90 degrees (sin 90 is +1, so +y), each 550
			// from the center, with counts 100, 105 … 155. For i=3 the angle is 180 degrees,
			// giving (cx-550, cy).
			int basecnt =5, dcnt =i*basecnt+100;
			double rad =((double)(30*i+90)*Math.PI)/180;
			float len =550f;
			double rx =Math.cos(rad)*(double)len;
			double ry =Math.sin(rad)*(double)len;
			float x =(float)rx+cx;
			float y =(float)ry+cy;

			// 攻撃データセット
			viewStage.atkDataSetElect(user, dcnt, x, y);
		}
	}


	// 剣1
	void doSword1(DataUnit user, int direction)
	{
		sound.playSE(15);

		// Sword1 hits the left pair of columns on direction 0 at 100. Sword2 hits the opposite
		// pair at 200, so the second wave lands on the other side.
		if(direction==0) doSwordLeft(user, 100);
		else doSwordRight(user, 100);
	}

	// 剣2（剣1と左右逆）
	void doSword2(DataUnit user, int direction)
	{
		sound.playSE(15);

		if(direction==0) doSwordRight(user, 200);
		else doSwordLeft(user, 200);
	}

	// 剣・左
	private void doSwordLeft(DataUnit user, int time)
	{
		// Column centers 200 and 450, or 990 and 1240. Each rect is 140 wide and spans y 0 to
		// 2000.
		swordCreate(user, 200f, time);
		swordCreate(user, 450f, time);
	}

	// 剣・右
	private void doSwordRight(DataUnit user, int time)
	{
		swordCreate(user, 990f, time);
		swordCreate(user, 1240f, time);
	}

	// 剣生成
	private void swordCreate(DataUnit user, float cx, int time)
	{
		// エフェクトセット
		final int warCnt =15;
		effect.setEffSwordWar(user, cx);
		// The sword effect starts warCnt before the hit: time 100 puts it at 85.
		effect.setEffSword(cx, time-warCnt);

		// 剣の当たり矩形セット
		RectF sendRect =swordRect(cx);

		// 警告矩形セット
		viewStage.warningRectDelaySet(warCnt, time-warCnt, 2, sendRect);

		// 攻撃データセット
		viewStage.atkDataSetSword(user, time, sendRect);
	}

	// 剣：矩形取得
	private RectF swordRect(float cx)
	{
		RectF rect =new RectF();
		rect.left =cx-70;
		rect.right =cx+70;
		rect.top =0;
		rect.bottom =2000;
		return rect;
	}


	// ★レーザー
	void doLaser(DataUnit user)
	{
		// 発動SE
		sound.playSE(21, 1f);

		// 縦横の光線のエフェクトをセット
		effect.setEffPanelLaserV(user);
		effect.setEffPanelLaserH(user);
		effect.setEffPanelLaserC(user);

		// 攻撃の衝突矩形作成
		float x =user.getBaseCenterX(), y =user.getBaseCenterY();
		// A 100-by-100 square around the user. Copies of it are stretched to full height (0 to
		// 2000) and full width (0 to 1440) for the two beams.
		RectF atkRectCenter =new RectF();
		atkRectCenter.left =x-50;
		atkRectCenter.top =y-50;
		atkRectCenter.right =atkRectCenter.left+100;
		atkRectCenter.bottom =atkRectCenter.top+100;
		RectF atkRectV =new RectF(atkRectCenter);
		atkRectV.top =0;
		atkRectV.bottom =2000;
		RectF atkRectH =new RectF(atkRectCenter);
		atkRectH.left =0;
		atkRectH.right =1440;

		// 衝突判定
		for(DataUnit ds : playerData)
		{
			if(isHitLaser(ds, atkRectV, atkRectH, atkRectCenter))
			{
				// エフェクトセット
				effect.setEffLaserHit(ds);

				// ダメージセット
				if(isControlUnit(ds))
				{
					float rate =0.7f;
					// Shielded units still take damage, at 0.1 instead of 0.7.
					if(ds.shield>0) rate =0.1f;
					battle.setDmg(user, ds, rate);
				}
			}
		}
	}

	// ★レーザー当たり判定
	private boolean isHitLaser(DataUnit target, RectF atkRectV, RectF atkRectH, RectF atkRectC)
	{
		// 縦・横・斜めの順に判定
		if(RectF.intersects(atkRectV, target.hitRect())) return true;
		if(RectF.intersects(atkRectH, target.hitRect())) return true;
		// For the diagonals the center square is moved in x by the target's x offset and in y by
		// the same amount up or down. Center (700, 1000) and target x 900 give uxOut 200, so the
		// copies sit at left 850 with top 750 and 1150.
		float cVal =atkRectC.left+(atkRectC.right-atkRectC.left)/2;
		float uxOut =target.getBaseCenterX()-cVal;		// 中心からのX方向のずれ
		RectF atkRectC_1 =new RectF(atkRectC);
		atkRectC_1.offsetTo(atkRectC.left+uxOut, atkRectC.top-uxOut);
		RectF atkRectC_2 =new RectF(atkRectC);
		atkRectC_2.offsetTo(atkRectC.left+uxOut, atkRectC.top+uxOut);
		if(RectF.intersects(atkRectC_1, target.hitRect())) return true;
		if(RectF.intersects(atkRectC_2, target.hitRect())) return true;
		return false;
	}


	// ★セイントライト
	void doLight(DataUnit user)
	{
		// エフェクトセット
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		sound.playSE(23, 1f);
		viewStage.screenFlashBack(50, Color.WHITE, 120);
		effect.setEffLightWar(ux, uy);
		viewStage.atkDataSetLight(user, ux, uy);
	}


	// ヒートライン
	void doHeatLine(DataUnit user, int rnd)
	{
		// 座標指定
		int end =1840;
		float inX =160f;
		// rnd 0 starts at (160, 1840) and zigzags right and left upward. Any other value mirrors
		// the path from x 1280.
		if(rnd!=0) inX =1280f;

		// ターゲット座標
		ArrayList<PointF> pointList =new ArrayList<PointF>(4);
		pointList.add(new PointF(inX, end));
		if(rnd==0)
		{
			pointList.add(new PointF(1280, 1280));
			pointList.add(new PointF(160, 720));
			pointList.add(new PointF(1280, 160));
		}
		else
		{
			pointList.add(new PointF(160, 1280));
			pointList.add(new PointF(1280, 720));
			pointList.add(new PointF(160, 160));
		}

		// エフェクトセット
		int time =50;
		viewStage.screenFlashBack(80, Color.BLACK, 200);
		effect.setEffHeatLineWar(inX, end);
		effect.setEffHeatLine(pointList, time);
		// The warning circle, radius 60, marks only the start point for the 50-count lead.
		viewStage.warningCircleSet(time, inX, end, 60f);

		// 攻撃データセット
		ArrayList<PointF> pList =new ArrayList<PointF>(pointList);
		viewStage.atkDataSetHeatLine(user, time+5, pList);
	}


	// ★ミスト・フォグ
	void doFog(DataUnit user)
	{
		// プレイヤーに暗闇状態のデータセット
		for(DataUnit ds : playerData)
		{
			// Unlike doAtkDark there is no reach check: every player gets the effect and a debuff
			// roll, and success sets the stronger level 2.
			effect.setEffItem(111, ds);
			if(isControlUnit(ds) && isDeBufSuccess(user, ds))
			{
				ds.stDarkCount =0;
				ds.stDark =2;
			}
		}
	}


	// ★息吹
	void doBlow(DataUnit user)
	{
		sound.playSE(23, 1f);

		// 距離700以内必中
		float ux =user.getBaseCenterX(), uy =user.getBaseCenterY();
		for(DataUnit ds : playerData)
		{
			if(isControlUnit(ds))
			{
				// 距離判定
				float dx =ds.getBaseCenterX(), dy =ds.getBaseCenterY();
				float len =(ux-dx)*(ux-dx)+(uy-dy)*(uy-dy);
				// The reach is 700, compared squared. The push uses the same formula as
				// doBadStatusAtk with reach 700 and duration 30. Only controlled units are checked
				// at all.
				if(len<700*700)
				{
					// 吹っ飛び
					float vecX =dx-ux, vecY =dy-uy;
					if(vecY==0) vecY =-1;
					float div =Math.abs(vecX);
					if(Math.abs(vecY)>div) div =Math.abs(vecY);
					float spd =((700-div)*0.04f+30f)/div;
					float moveX =vecX*spd, moveY =vecY*spd;
					ds.hitMoveSet(moveX, moveY, 30);

					// ダメージセット
					float dmgRate =0f;
					// setDmg is still called with rate 0 for shielded units.
					if(ds.shield<=0) dmgRate =0.3f;						// シールド状態の場合はダメなし
					battle.setDmg(user, ds, dmgRate);
				}
			}
		}
	}



	//==============================================================================================
	// アイテムコマンド
	//==============================================================================================

	// アイテム回復（効果1）
	void doItemHpHeal1(DataUnit user, DataUnit target)
	{
		// ターゲットHP回復
		if(!target.isDeathMotionEnd())
			battle.setHealHpRate(user, target, 0.4f);

		// The heal is skipped once the death motion has ended, but support credit still counts
		// whenever the target is another unit.
		if(user.idx!=target.idx) user.mvpSupport++;
	}

	// アイテム回復（効果2）
	void doItemHpHeal2(DataUnit user, DataUnit target)
	{
		// ターゲットHP回復
		if(!target.isDeathMotionEnd())
			battle.setHealHpRate(user, target, 1f);

		if(user.idx!=target.idx) user.mvpSupport++;
	}


	// ACT回復（効果1）
	void doItemActHeal1(DataUnit user, DataUnit target)
	{
		// ACTプラス
		if(isControlUnit(target) && !target.isDeath())
			target.actValPlusTemp =700f;

		// Support credit counts whenever the target is another unit, even if the 700 ACT boost was
		// skipped for a dead or uncontrolled target.
		if(user.idx!=target.idx) user.mvpSupport++;
	}

	// ACT回復（効果2）
	void doItemActHeal2(DataUnit user, DataUnit target)
	{
		// ACTプラス
		target.stActUp =1;
		// No control or death check here. actValPlus doubles on every call, so two uses give four
		// times the rate.
		target.actValPlus*=2;

		if(user.idx!=target.idx) user.mvpSupport++;
	}


	// SKL回復（効果1）
	void doItemSklHeal1(DataUnit user, DataUnit target)
	{
		// スキルタイマープラス
		if(isControlUnit(target) && !target.isDeath())
			target.sklValPlusTemp =700f;

		if(user.idx!=target.idx) user.mvpSupport++;
	}

	// SKL回復（効果2）
	void doItemSklHeal2(DataUnit user, DataUnit target)
	{
		// スキルタイマープラス
		if(isControlUnit(target) && !target.isDeath())
			target.sklValPlusTemp =1000f;

		// The 1000 skill boost is larger than SKL heal 1's 700. Credit is counted as for the other
		// items.
		if(user.idx!=target.idx) user.mvpSupport++;
	}


	// アイテム雷（効果1）
	void doItemThunder1(DataUnit user, DataUnit target)
	{
		// ターゲットにHP割合ダメージ
		battle.setDmgHpRate(user, target, 0.2f);
	}

	// アイテム雷（効果2）
	void doItemThunder2(DataUnit user, DataUnit target)
	{
		// ターゲットにHP割合ダメージ
		battle.setDmgHpRate(user, target, 0.4f);
	}


	// アイテム復活（効果1）
	void doItemRevive1(DataUnit user, DataUnit target)
	{
		// 状態変化
		if(isControlUnit(target))
			if(target.stRevive==0) target.stRevive =1;
		// The held revive item is cleared on every device, while stRevive changes only for
		// controlled targets. Level 1 is set only when no revive is active, but level 2 always
		// overrides.
		user.haveItemRevive1 =false;

		// 復活所持ウィンドウ更新
		if(user.isMy) viewGamePad.viewContinue.upDateWindow();

		if(user.idx!=target.idx) user.mvpSupport++;
	}

	// アイテム復活（効果2）
	void doItemRevive2(DataUnit user, DataUnit target)
	{
		// 状態変化
		if(isControlUnit(target))
			target.stRevive =2;
		user.haveItemRevive2 =false;

		// 復活所持ウィンドウ更新
		if(user.isMy) viewGamePad.viewContinue.upDateWindow();

		if(user.idx!=target.idx) user.mvpSupport++;
	}



	// アイテム闇（効果1）
	void doItemDark1(DataUnit user)
	{
		// 状態変化
		if(isControlUnit(user) && user.stDark==0)
		{
			// Dark 1 applies only when not already dark. Dark 2 sets level 2 without resetting the
			// count.
			user.stDarkCount =0;
			user.stDark =1;
		}
	}

	// アイテム闇（効果2）
	void doItemDark2(DataUnit user)
	{
		// 状態変化
		if(isControlUnit(user))
		{
			user.stDark =2;
		}
	}


	// アイテム毒（効果1）
	void doItemPoison1(DataUnit user, DataUnit target)
	{
		// 状態変化
		if(isControlUnit(target) && target.stPoison==0)
		{
			// Poison 1 applies only to an unpoisoned target, while poison 2 always overwrites with
			// level 2 and restarts the counters.
			target.stPoisonUser =user;
			target.stPoisonCount =0;
			target.stPoisonDmgCount =0;
			target.stPoison =1;
		}
	}

	// アイテム毒（効果2）
	void doItemPoison2(DataUnit user, DataUnit target)
	{
		// 状態変化
		if(isControlUnit(target))
		{
			target.stPoisonUser =user;
			target.stPoisonCount =0;
			target.stPoisonDmgCount =0;
			target.stPoison =2;
		}
	}


	// アイテム性質転換
	void doItemChange(DataUnit user)
	{
		if(user.isDeath()) return;

		int val;
		// Stats are scaled to 70% and truncated. Max HP never falls below 1 (1 becomes 0 and is
		// raised back to 1; 1000 becomes 700), but atk, def and agi can reach 0.
		user.maxHp =(val=(int)((float)user.maxHp*0.7f))<1 ? 1 : val;		// 最大HP
		user.atk =(int)((float)user.atk*0.7f);								// 攻撃力
		user.def =(int)((float)user.def*0.7f);								// 守備力
		user.agi =(int)((float)user.agi*0.7f);								// 移動力
		user.actValPlus*=0.7f;												// ACT進行速度

		// ステータス表示更新
		viewGamePad.upDateStatusArea();

		// 状態変化
		user.stChange =1;

		// 自機・CPUなら実際にHPを減少
		if(isControlUnit(user))
		{
			// Current HP is cut the same way only for controlled units, with the same floor of 1.
			user.hp =(val=(int)((float)user.hp*0.7f))<1 ? 1 : val;			// 現在HP
			// ゲージ更新
			user.upDateHpGauge();
		}
	}


	// アイテム状態回復
	void doItemStHeal(DataUnit user, DataUnit target)
	{
		// A full heal, 1000 ACT and skill boosts and a debuff reset, only for controlled living
		// targets.
		if(isControlUnit(target) && !target.isDeath())
		{
			// 最大HP回復
			battle.setHealHpRate(user, target, 1);

			// ACT・SKLゲージ回復
			target.actValPlusTemp =1000f;
			target.sklValPlusTemp =1000f;

			// デバフ状態リセット
			battle.setDeBuffReset(target);
		}

		if(user.idx!=target.idx) user.mvpSupport++;
	}


	// アイテム桃・ネズミ（ネズミあいてむ）
	void doItemRat1(DataUnit user, DataUnit target)
	{
		// 状態変化
		if(isControlUnit(target) && !target.isDeath())
		{
			// The rat state is set to 1 only from 0. The peach item below always forces 2.
			if(target.stRat==0) target.stRat =1;
		}

		if(user.idx!=target.idx) user.mvpSupport++;
	}

	// アイテム桃・ネズミ（桃あいてむ）
	void doItemRat2(DataUnit user, DataUnit target)
	{
		// 状態変化
		if(isControlUnit(target) && !target.isDeath())
			target.stRat =2;

		if(user.idx!=target.idx) user.mvpSupport++;
	}

}
