/*
 * Turns the launch Intent of a team battle into per-unit setup. onCreate reads the extras into
 * fields, and setIntentUnitData later writes them onto the unit array, players first and enemies
 * after. Each half is filled by a strict method; if that throws for any reason, a fallback fills
 * it instead. Players are then sorted, and every unit gets its final index, which also fixes
 * myIdx. sendResultShowDialog closes the battle by showing a dialog and sending the points through
 * http.
 */
package jp.peldavio.tet;

import android.content.Intent;
import android.os.Bundle;

import java.net.InetAddress;

public abstract class TETActivityArmy extends TETActivityBase {

	private final static boolean DEBUG_FLAG = false;
	private final static int DEBUG_MY_ID 	= 5962959;

	/** 連戦で連れていく武器のID */
	public int 	myArmyId;
	public int 	enemyArmyId;
	/** CPUフラグ、敵プレイヤーID */
	public int[]	isCpu;
	public int[]	enemyId;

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
	}

	/** イベント情報初期化 */
	private void initIntentData () {
		final Intent intent = getIntent();
		// getIntArrayExtra returns null for a missing key, so the later exception in the fill
		// methods is caught and fallback data is used.
		userId 		= intent.getIntArrayExtra("userId");
		globalIp 	= intent.getStringArrayExtra("globalIp");
		localIp 	= intent.getStringArrayExtra("localIp");
		portNum 	= intent.getIntArrayExtra("port");
		isCpu		= intent.getIntArrayExtra("isCpu");
		enemyId		= intent.getIntArrayExtra("enemyId");
		winPoint 	= intent.getIntExtra("winPoint", 0);
		winPointEnable	= intent.getIntExtra("winPointEnable", 0);
		itemPointW	= intent.getIntExtra("itemPointW",0);
		itemPointS	= intent.getIntExtra("itemPointS",0);
		gameSetting	= intent.getIntExtra("gameSetting", 0);
		bgImg		= intent.getStringExtra("bgImg");
		myArmyId	= intent.getIntExtra("gunId", 0);
		enemyArmyId = intent.getIntExtra("enemyGunId", 0);
	}

	private void testIntentData () {

		userId 		= new int[4];
		globalIp	= new String[4];
		localIp		= new String[4];
		portNum		= new int[4];
		isCpu		= new int[4];
		userId[0]		= DEBUG_MY_ID;
		globalIp[0]	= "1";
		userId[1]		= 685705;
		enemyId		= new int[4];
		enemyId[0]	= 5404252;
		enemyId[1]	= 5638489;
		enemyId[2]	= 5289196;
		winPointEnable	= 1;
		winPoint	= 11;
		itemPointW	= 5;
		itemPointS	= 50;
		bgImg		="/api/img/bg6.jpg";
		gameSetting	= 100;
	}

	/**
	 * unitData holds numUser players followed by numEnemy enemies; for example, 4 and 3 put
	 * players at 0-3 and enemies at 4-6. The sub-arrays share the same unit objects, so the fill
	 * methods change the caller's units directly. Only the sorted player order has to be copied
	 * back.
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
		// idx is assigned after sorting, so it follows the final array order, and myIdx tracks the
		// isMy unit wherever the sort moved it.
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
			// Non-positive IDs become distinct negative placeholders; for example, slot 2 with ID
			// 0 becomes -3. These never match each other in the duplicate check, and they make the
			// unit a CPU.
			if (userId[cnt] <= 0) {
				userId[cnt] = -(cnt + 1);
			}
			TETDataUnit unit = unitData[cnt];
			unit.userId		= userId[cnt];
			unit.globalIp	= globalIp[cnt];
			unit.localIp	= localIp[cnt];
			unit.portNum	= portNum[cnt];
			final String GLOBAL_IP = unit.globalIp;
			unit.isCpu = (isCpu[cnt] == 1) || (unit.userId <= 0) || GLOBAL_IP == null || "0".equals(GLOBAL_IP) || "".equals(GLOBAL_IP);
			if (cnt == 0) unit.isMy = true;
		}
		for (int cnt1 = 0; cnt1 < NUM_USER; cnt1 ++) {
			TETDataUnit unitFrom = unitData[cnt1];
			for (int cnt2 = cnt1 + 1; cnt2 < NUM_USER; cnt2 ++) {
				TETDataUnit unitTo = unitData[cnt2];
				// Two players with the same ID invalidate the whole player setup, and the caller
				// then applies failureIntentPlayerData.
				if (unitFrom.userId == unitTo.userId) throw new Exception();
			}
		}
		String myGlobalIp = globalIp[0];
		for (TETDataUnit unit : unitData) {
			if (!unit.isMy && !unit.isCpu) {
				// A remote human player who shares my global address is reached through their
				// local address, and other players through their global one. A failed lookup also
				// throws and leads to the fallback.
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

	private void setIntentEnemyData (TETDataUnit[] unitData) throws Exception {
		// An empty enemy list counts as broken data, as does a null or too short one through the
		// exception it raises.
		if (enemyId.length <= 0) throw new Exception();
		final int NUM = unitData.length;
		for (int cnt = 0; cnt < NUM; cnt++) {
			if (enemyId[cnt] <= 0) {
				enemyId[cnt] = -(cnt + 1);
			}
			TETDataUnit unit = unitData[cnt];
			unit.userId = enemyId[cnt];
			unit.kind	= 1;
			unit.isCpu	= true;
		}
		// 重複したIDは負の仮IDに置き換える
		for (int cnt1 = 0; cnt1 < NUM; cnt1 ++) {
			TETDataUnit unitFrom = unitData[cnt1];
			for (int cnt2 = cnt1 + 1; cnt2 < NUM; cnt2 ++) {
				TETDataUnit unitTo = unitData[cnt2];
				// The earlier of two equal IDs becomes -(cnt1+10). For example, if enemies 0 and 2
				// are both 77, enemy 0 becomes -10. With fewer than ten enemies, these stay apart
				// from the -1 to -n placeholders.
				if (unitFrom.userId == unitTo.userId) {
					unitFrom.userId = -(cnt1 + 10);
				}
			}
		}
	}

	private void failureIntentEnemyData (TETDataUnit[] unitData) {
		final int NUM = unitData.length;
		for (int cnt = 0; cnt < NUM; cnt++) {
			TETDataUnit unit = unitData[cnt];
			// Fallback IDs -1, -2, ... keep enemies unique without any intent data.
			unit.userId	= - (cnt+1);
			unit.isCpu		= true;
			unit.kind		= 1;
		}
	}

	protected void initViewLoading (final String FIELD_NAME, final TETDataUnit[] UNIT_DATA) {
		viewLoading = new TETViewLoading(this);
		viewLoading.initView(4, this);
		viewLoading.setBattleName(FIELD_NAME);
	}

	@Override
	protected void sendResultShowDialog (final int TEAM_TYPE) {
		// With winPointEnable 0, no dialog is shown and no result is sent.
		if (winPointEnable == 0) return;
		final int PTS;
		if (TEAM_TYPE == 1) {
			// For team type 1, the MVP dialog gets 10 if my unit is dead, otherwise winPoint. The
			// value the dialog returns is what http reports.
			PTS = showEndDialogMvp(tetMy.isDeath() ? 10 : winPoint);
		} else {
			PTS = showEndDialog(3);
		}
		http.getResultArmy(TEAM_TYPE, PTS);
	}
}
