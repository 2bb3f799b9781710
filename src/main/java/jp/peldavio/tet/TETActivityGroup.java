/*
 * Sets up a battle made only of player units from the launch Intent. onCreate registers network
 * events and reads the extras. setIntentUnitData fills the whole unit array as players, with a
 * fallback when that throws, then sorts it and assigns idx and myIdx. sendResultShowDialog reports
 * the result through http before showing the points. When every other unit is a CPU and useKey is
 * 0, team types 2 and 3 give no points.
 */
package jp.peldavio.tet;

import android.content.Intent;
import android.os.Bundle;

import java.net.InetAddress;
import java.util.Random;

public abstract class TETActivityGroup extends TETActivityBase {

	private final static boolean DEBUG_FLAG = false;
	private final static int DEBUG_MY_ID = 5962959;

	/** 鍵使用設定 */
	public int useKey;
	/** ユーザーHP */
	public int[]	userHp;

	/** 背景画像パス */
	public String bgImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNetworkEvent();
		if (DEBUG_FLAG) {
			testIntentData();
		} else {
			initIntentData();
		}
	}

	/** イベント情報初期化 */
	private void initIntentData () {
		final Intent intent = getIntent();
		userHp 			= intent.getIntArrayExtra("userHp");
		userId 			= intent.getIntArrayExtra("userId");
		globalIp 		= intent.getStringArrayExtra("globalIp");
		localIp 		= intent.getStringArrayExtra("localIp");
		portNum 		= intent.getIntArrayExtra("port");
		winPoint 		= intent.getIntExtra("winPoint", 0);
		winPointEnable	= intent.getIntExtra("winPointEnable", 0);
		itemPointW		= intent.getIntExtra("itemPointW",0);
		itemPointS		= intent.getIntExtra("itemPointS",0);
		bgImg			= intent.getStringExtra("bgImg");
		gameSetting		= intent.getIntExtra("gameSetting", 0);
		useKey			= intent.getIntExtra("useKey", 0);
	}

	private void testIntentData () {
		userId 		= new int[4];
		globalIp	= new String[4];
		localIp		= new String[4];
		portNum		= new int[4];
		userId[0]		= DEBUG_MY_ID;
		globalIp[0]	= "1";
		winPointEnable	= 1;
		winPoint	= 10;
		itemPointW	= 5;
		itemPointS	= 50;
		bgImg		="/api/img/bg6.jpg";
		userHp 	 	= new int[4];
		userHp[0]	= 1000000;
		// The debug level is drawn at random from 1 to 100 on each launch.
		gameSetting	= (new Random()).nextInt(100) + 1;
	}

	/**
	 * Every unit here is a player, so there is no enemy split, and the sort reorders unitData
	 * itself.
	 */
	public void setIntentUnitData (TETDataUnit[] unitData) {
		try {
			setIntentPlayerData(unitData);
		} catch (Exception e) {
			failureIntentPlayerData(unitData);
		}
		sortPlayerData(unitData);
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
			// Non-positive IDs become per-slot negative placeholders, such as -1 for slot 0, which
			// keeps them unique and marks them as CPUs.
			if (userId[cnt] <= 0) {
				userId[cnt] = -(cnt + 1);
			}
			TETDataUnit unit = unitData[cnt];
			unit.userId		= userId[cnt];
			unit.globalIp	= globalIp[cnt];
			unit.localIp	= localIp[cnt];
			unit.portNum	= portNum[cnt];
			final String GLOBAL_IP = unit.globalIp;
			unit.isCpu = (unit.userId <= 0) || GLOBAL_IP == null || "0".equals(GLOBAL_IP) || "".equals(GLOBAL_IP);
			if (cnt == 0) unit.isMy = true;
			// Only positive IDs take HP from userHp, and placeholder units keep their current hp.
			// A null or short userHp throws and leads to the fallback.
			if (unit.userId > 0)
				unit.hp		= userHp[cnt];
		}
		for (int cnt1 = 0; cnt1 < NUM_USER; cnt1 ++) {
			TETDataUnit unitFrom = unitData[cnt1];
			for (int cnt2 = cnt1 + 1; cnt2 < NUM_USER; cnt2 ++) {
				TETDataUnit unitTo = unitData[cnt2];
				if (unitFrom.userId == unitTo.userId) throw new Exception();
			}
		}
		String myGlobalIp = globalIp[0];
		for (TETDataUnit unit : unitData) {
			if (!unit.isMy && !unit.isCpu) {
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

	protected void initViewLoading (final String FIELD_NAME, final TETDataUnit[] UNIT_DATA) {
		viewLoading = new TETViewLoading(this);
		viewLoading.initView(2, this);
		viewLoading.setBattleName(FIELD_NAME);
		// Players and enemies fill consecutive loading slots in array order, independent of idx.
		// Monsters and units for which isIdNone is false are skipped.
		int numPlayer = 0;
		int numEnemy = 0;
		for (TETDataUnit unit : UNIT_DATA) {
			if (!unit.isMonster & unit.isIdNone()) {
				if (!unit.isEnemy()) {
					viewLoading.setPlayerName(numPlayer, unit.name);
					viewLoading.setPlayerState(numPlayer, 2);
					numPlayer++;
				} else {
					viewLoading.setEnemyName(numEnemy, unit.name);
					viewLoading.setEnemyState(numEnemy, 2);
					numEnemy++;
				}
			}
		}
	}

	@Override
	protected void sendResultShowDialog (final int TEAM_TYPE) {
		if (winPointEnable == 0) return;
		// No result is sent or shown after a network error.
		if (isNetworkError()) return;
		int PTS = 0;
		// The result is sent for every team type before the points are worked out.
		http.getResultGroup(TEAM_TYPE);
		boolean isUseKey;
		{
			// 自分以外が全員CPUかどうか
			boolean canWin = true;
			// canWin stays true only if every unit other than mine is a CPU, and only then can
			// useKey 0 set isUseKey.
			for (TETDataUnit unit : tetUnitData) {
				if (unit.isCpu || unit.isMy) continue;
				canWin = false;
				break;
			}
			if (canWin) {
				isUseKey = useKey == 0;
			} else {
				isUseKey = false;
			}
		}

		// Type 1 always gives winPoint. Unless isUseKey is set, type 2 gives 2 and type 3 gives
		// winPoint/2, rounded down, so 11 gives 5. Any other type gives 0.
		switch (TEAM_TYPE) {
		case 1:
			PTS = winPoint;
			break;
		case 2:
			if (!isUseKey)
				PTS = 2;
			break;
		case 3:
			if (!isUseKey)
				PTS = winPoint / 2;
			break;
		default:
			break;
		}
		showEndDialog(PTS);
	}
}
