/*
 * Prepares a boss battle from the launch Intent. onCreate reads player, boss and enemy extras into
 * fields and derives the boss number from the first enemy image. setIntentUnitData then writes
 * these onto the unit array, players first and enemies after, and switches to a fallback whenever
 * the strict fill throws. Both enemy fills mark the first enemy slot as the boss. initViewLoading
 * has to run after setIntentUnitData because it reads each unit's idx, and sendResultShowDialog
 * reports the points through http.
 */
package jp.peldavio.tet;

import android.content.Intent;
import android.os.Bundle;

import java.net.InetAddress;

public abstract class TETActivityBoss extends TETActivityBase {

	private final static boolean DEBUG_FLAG = false;
	private final static int DEBUG_MY_ID = 5962959;

	public String[]	enemyImg;

	/** ユーザーHP */
	public int[]	userHp;
	/** ボスHP 	*/
	public int bossHpDefault;
	/** ボス番号 */
	public int bossNum;
	/** 敵HP */
	public int[]	enemyHp;
	/** 敵CPU名 */
	public String[]	enemyName;
	/** 敵CPUパターン */
	public String[]	enemyPattern;
	/** 敵CPUステータス */
	public String[]	enemyStatus;
	/** ボス討伐時に他ボスの撃破情報を必要とする場合 */
	public int[]	encounterFlag;

	/** 背景画像パス */
	public String bgImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setErrorDialog();
		if (DEBUG_FLAG) {
			testIntentData();
		} else {
			initIntentData();
		}
		// Without enemyImg, bossNum keeps its field default of 0.
		if (enemyImg != null)
			bossNum = clipBossNum(enemyImg[0]);
	}

	/**
	 * Takes the text between "/api/img/boss/" and ".png" as a number, so "/api/img/boss/27.png"
	 * gives 27. split takes regular expressions, so the dot in ".png" matches any character. A
	 * null path, a path without the prefix or a non-numeric part all land in the catch and return
	 * 1.
	 */
	protected int clipBossNum (String img) {
		try {
			final String[] TEXT = img.split("/api/img/boss/");
			final String STR	= TEXT[1].split(".png")[0];
			return Integer.parseInt(STR);
		} catch (Exception e) {}
		return 1;
	}

	/** イベント情報初期化 */
	private void initIntentData () {
		final Intent intent = getIntent();
		userHp 			= intent.getIntArrayExtra("userHp");
		userId 			= intent.getIntArrayExtra("userId");
		globalIp 		= intent.getStringArrayExtra("globalIp");
		localIp 		= intent.getStringArrayExtra("localIp");
		portNum 		= intent.getIntArrayExtra("port");
		enemyHp 		= intent.getIntArrayExtra("enemyHp");
		enemyName		= intent.getStringArrayExtra("enemyName");
		enemyImg		= intent.getStringArrayExtra("enemyImg");
		enemyPattern	= intent.getStringArrayExtra("enemyPattern");
		enemyStatus		= intent.getStringArrayExtra("enemyStatus");
		bossHpDefault	= intent.getIntExtra("bossHpDefault", 0);
		winPoint 		= intent.getIntExtra("winPoint", 0);
		winPointEnable	= intent.getIntExtra("winPointEnable", 0);
		itemPointW		= intent.getIntExtra("itemPointW",0);
		itemPointS		= intent.getIntExtra("itemPointS",0);
		gameSetting		= intent.getIntExtra("gameSetting", 0);
		bgImg			= intent.getStringExtra("bgImg");
		// The encounter flags arrive under the key "encount".
		encounterFlag	= intent.getIntArrayExtra("encount");
	}

	private void testIntentData () {
		userId 		= new int[4];
		globalIp	= new String[4];
		localIp		= new String[4];
		portNum		= new int[4];
		userId[0]		= DEBUG_MY_ID;
		globalIp[0]	= "1";

		enemyHp			= new int[3];
		enemyName		= new String[3];
		enemyImg		= new String[3];
		enemyPattern	= new String[3];
		enemyStatus		= new String[3];
		enemyName[0]	= "ボスさん";
		enemyName[1]	= "雑魚A";
		enemyName[2]	= "雑魚B";
		enemyImg[0]		= "/api/img/boss/27.png";
		enemyImg[1]		= "/api/img/enemy/11.png";
		enemyImg[2]		= "/api/img/enemy/12.png";

		for (int cnt = 0; cnt < 3; cnt++) {
			if (cnt == 0) {
				enemyPattern[cnt]	= "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24";
			} else {
				enemyPattern[cnt]	= "1,2,3,24";
			}
			enemyStatus[cnt]	= "4,3,3";
		}
		winPointEnable	= 1;
		winPoint	= 10;
		itemPointW	= 5;
		itemPointS	= 50;
		bgImg		="/api/img/bg6.jpg";
		gameSetting	= 30;
		bossHpDefault = 4000000;

		encounterFlag	= new int[3];
		encounterFlag[0]	= 1;
		encounterFlag[1]	= 2;
		encounterFlag[2]	= 100;
	}

	/**
	 * numUser players come first and numEnemy enemies after. The sub-arrays share unit objects
	 * with unitData, so only the sorted player order needs copying back before idx and myIdx are
	 * assigned.
	 */
	public void setIntentUnitData (int numUser, int numEnemy, TETDataUnit[] unitData) {
		TETDataUnit[] unitPlayerData = new TETDataUnit[numUser];
		System.arraycopy(unitData, 0, unitPlayerData, 0, numUser);
		try {
			setIntentPlayerData(unitPlayerData);
		} catch (Exception e) {
			failureIntentPlayerData(unitPlayerData);
		}
		TETDataUnit[] unitEnemyData = new TETDataUnit[numEnemy];
		System.arraycopy(unitData, numUser, unitEnemyData, 0, numEnemy);
		try {
			setIntentEnemyData(unitEnemyData);
		} catch (Exception e) {
			failureIntentEnemyData(unitEnemyData);
		}
		sortPlayerData(unitPlayerData);
		System.arraycopy(unitPlayerData, 0, unitData, 0, numUser);
		for (int cnt = 0; cnt < unitData.length; cnt++) {
			TETDataUnit unit = unitData[cnt];
			unit.idx = cnt;
			if (unit.isMy) myIdx = cnt;
		}
	}
	/** 設定データが壊れていた時はCPU動作 配列最初の一人のみ自分を含む */
	private void setIntentPlayerData (TETDataUnit[] unitData) throws Exception {
		final int NUM_USER = unitData.length;
		for (int cnt = 0; cnt < NUM_USER; cnt++) {
			// Non-positive IDs become per-slot negative placeholders; for example, slot 1 with ID
			// 0 becomes -2. This keeps them distinct in the duplicate check and makes them CPUs.
			if (userId[cnt] <= 0) {
				userId[cnt] = -(cnt + 1);
			}
			TETDataUnit unit = unitData[cnt];
			unit.userId		= userId[cnt];
			unit.globalIp	= globalIp[cnt];
			unit.localIp	= localIp[cnt];
			unit.portNum	= portNum[cnt];
			final String GLOBAL_IP = unit.globalIp;
			// No CPU flag extra is read here; a unit is a CPU only through a non-positive ID or a
			// null, "0" or empty global address.
			unit.isCpu = (unit.userId <= 0) || GLOBAL_IP == null || "0".equals(GLOBAL_IP) || "".equals(GLOBAL_IP);
			if (cnt == 0) unit.isMy = true;
		}
		for (int cnt1 = 0; cnt1 < NUM_USER; cnt1 ++) {
			TETDataUnit unitFrom = unitData[cnt1];
			for (int cnt2 = cnt1 + 1; cnt2 < NUM_USER; cnt2 ++) {
				TETDataUnit unitTo = unitData[cnt2];
				// Any repeated player ID throws, and the caller replaces the whole player setup
				// with failureIntentPlayerData.
				if (unitFrom.userId == unitTo.userId) throw new Exception();
			}
		}
		String myGlobalIp = globalIp[0];
		for (TETDataUnit unit : unitData) {
			if (!unit.isMy && !unit.isCpu) {
				// A player behind my own global address is reached through their local address,
				// and others through their global one. A failed lookup throws into the fallback.
				if (myGlobalIp.equals(unit.globalIp)) {
					unit.inetAddress = InetAddress.getByName(unit.localIp);
				} else {
					unit.inetAddress = InetAddress.getByName(unit.globalIp);
				}
			}
		}
	}
	/** エラー　配列最初の一人のみ自分　他はCPU動作 */
	private void failureIntentPlayerData (TETDataUnit[] unitData) {
		final int NUM = unitData.length;
		for (int cnt = 0; cnt < NUM; cnt++) {
			TETDataUnit unit = unitData[cnt];
			if (cnt == 0) {
				unit.isMy = true;
				try {
					unit.userId		= userId[cnt];
				} catch (Exception e) {
					unit.userId = 0;
				}
			} else {
				unit.isCpu = true;
				unit.userId = 0;
			}
			unitData[cnt] = unit;
		}
	}

	/**
	 * Declares no checked exception, but a null or too short enemy array still throws at runtime,
	 * and the caller's catch switches to failureIntentEnemyData. Slot 0 becomes the boss, which
	 * matches bossNum taken from enemyImg[0].
	 */
	private void setIntentEnemyData (TETDataUnit[] unitData) {
		final int NUM = unitData.length;
		for (int cnt = 0; cnt < NUM; cnt++) {
			TETDataUnit unit = unitData[cnt];
			unit.name 		= enemyName[cnt];
			unit.chrImgUrl	= enemyImg[cnt];
			unit.enemyPattern = enemyPattern[cnt];
			unit.isCpu		= true;
			unit.kind		= 1;
			unit.isMonster	= true;
			if (cnt == 0) unit.isBoss = true;
		}
	}

	/**
	 * Keeps the boss in slot 0 with placeholder names and an empty pattern, so the battle can
	 * still start without enemy data.
	 */
	private void failureIntentEnemyData (TETDataUnit[] unitData) {
		final int NUM = unitData.length;
		for (int cnt = 0; cnt < NUM; cnt++) {
			TETDataUnit unit = unitData[cnt];
			if (cnt == 0) {
				unit.name	= "BOSS ERROR";
			} else {
				unit.name	= "MOB ERROR";
			}
			unit.enemyPattern = "";
			unit.isCpu		= true;
			unit.kind		= 1;
			unit.isMonster	= true;
			if (cnt == 0) unit.isBoss = true;
		}
	}

	protected void initViewLoading (final String FIELD_NAME, final TETDataUnit[] UNIT_DATA) {
		viewLoading = new TETViewLoading(this);
		viewLoading.initView(3, this);
		viewLoading.setBattleName(FIELD_NAME);
		// The boss line shows its name with gameSetting as the level, for example "BOSS ERROR
		// LV30". Non-enemy CPU units are listed at their own idx with state 2.
		for (TETDataUnit unit : UNIT_DATA) {
			if (unit.isBoss) {
				viewLoading.setEnemyInfo( 	unit.name + "    LV" + gameSetting);
			} else {
				if (!unit.isEnemy() & unit.isCpu) {
					viewLoading.setPlayerName(unit.idx, unit.name);
					viewLoading.setPlayerState(unit.idx, 2);
				}
			}
		}
		viewLoading.setBossImg(bossNum);
	}

	@Override
	protected void sendResultShowDialog (final int TEAM_TYPE) {
		// With winPointEnable 0, nothing is shown or sent.
		if (winPointEnable == 0) return;
		final int PTS;
		if (TEAM_TYPE == 1) {
			// For team type 1, the MVP dialog gets 10 if my unit is dead, otherwise winPoint. The
			// dialog's returned points are what getResultBoss sends.
			PTS = showEndDialogMvp(tetMy.isDeath() ? 10 : winPoint);
		} else {
			PTS = showEndDialog(3);
		}
		http.getResultBoss(TEAM_TYPE, PTS);
	}
}
