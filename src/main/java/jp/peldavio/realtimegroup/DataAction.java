/*
 * Describes one timed step of a unit in a battle exchange: a move (kind 10), a main action
 * carrying the unit's own command kind, or an end step (kind 20, or 11). Each setup method sets
 * timing counts, move offsets and a target from the acting unit and its opponent. Outside coop,
 * when other units also hold commands, private helpers compare kinds and targets to adjust timing
 * or to set sync flags and bonus values.
 */
package jp.peldavio.realtimegroup;

import jp.peldavio.tet.TETViewItemBox;

class DataAction {
	/* 共通情報 */
	boolean isCoop;
	int kind;
	int count;
	/**
	 * setupSyncMoveAction sets this to 1; setupMainAction sets it to frameCounter % 3, so 0 to 2,
	 * for an aura unit whose command kind is 1.
	 */
	int reTry;						// 0=リトライしない
	// 移動
	int moveCount;
	int moveEndCount;
	float moveAdjustX;
	float moveAdjustY;
	/**
	 * Used by reTryMove; setupSyncMoveAction sets it to -350 for a player unit and 350 otherwise.
	 */
	private float reTryMoveAdjustX;
	private float reTryMoveAdjustY;
	// 本アクション
	boolean isTopCmd;				// ユニットの一番目のコマンドだったか
	int targetIdx;					// ダメージ表記対象
	// アクション
	float syncActUp;
	float syncSklUp;
	boolean syncDefNg;
	boolean syncDefUp;
	boolean syncDmgUp;
	boolean syncDmgDown;
	boolean syncDmgInvalid;
	boolean syncDmgMiss;
	boolean syncHealMax;
	boolean syncChargeNg;
	// 終了
	boolean isEnd;					// true=アクションが終了したか
	boolean isQuickEnd;				// true=早終わり
	boolean moveDirectionFixed;
	// 半分移動
	boolean moveHalf;
	// 移動作り直し
	void reTryMove() {
		count = 0;
		moveHalf = false;
		moveDirectionFixed = false;
		moveAdjustX = reTryMoveAdjustX;
		moveAdjustY = reTryMoveAdjustY;
		moveCount = 10;
		moveEndCount = 14;
	}
	// 移動アクション初期化
	void setupMoveAction(DataUnit myUnit, DataUnit enemyUnit, boolean auraFlag) {
		kind = 10;
		isCoop = auraFlag;
		// 移動時間
		if (myUnit.nowCmdKind == 6 || myUnit.nowCmdKind == 3) {
			moveCount    =  6;
			moveEndCount =  4;	// 移動終了後の動作の間隔
		} else {
			moveCount    = 10;
			moveEndCount = 14;	// 移動終了後の動作の間隔
		}
		// 自らへの移動
		if (auraFlag ||
				myUnit.kind == enemyUnit.kind || myUnit.nowCmdKind > 100 || myUnit.nowCmdKind == 6) {
			targetIdx = myUnit.idx;
			// Kinds 1 and 6, and a unit paired with itself, get no offset; the others shift 20
			// sideways by side and 160 vertically, +160 from cell 0 and -160 from any other cell.
			if (myUnit.nowCmdKind != 1 && myUnit.nowCmdKind != 6 && myUnit.idx != enemyUnit.idx) {
				if (myUnit.nowCmdKind <= 100) {
					moveAdjustX = myUnit.isEnemy() ? -20 : 20;
					moveAdjustY = myUnit.cellIdx != 0 ? -160 : 160;
				// アイテム
				} else if (TETViewItemBox.isStrongItem(myUnit.nowCmdKind - 100) == false && myUnit.kind == enemyUnit.kind) {
					moveAdjustX = myUnit.isEnemy() ? -20 : 20;
					moveAdjustY = myUnit.cellIdx != 0 ? -160 : 160;
				}
			}
		// 相手への移動
		} else {
			targetIdx = enemyUnit.idx;
		}
		// 交戦アクション
		if (auraFlag == false && enemyUnit.nowCmdKind != 0) {
			setupSyncMoveAction(myUnit, enemyUnit);
		}
	}
	/**
	 * Example: both units hold kind 1; if the opponent targets this unit, the half move takes
	 * 14/18, otherwise it takes 24/28 with a retry queued that uses a 350 horizontal offset.
	 */
	private void setupSyncMoveAction(DataUnit myUnit, DataUnit enemyUnit) {
		if (myUnit.nowCmdKind == 1) {
			if (enemyUnit.nowCmdKind == 1) {
				moveHalf = true;
				// 相手が自らを狙っていたとき
				if (enemyUnit.nowCmdTargetIdx == myUnit.idx) {
					moveCount    = 14;
					moveEndCount = 18;
				// 相手が自らを狙っていないとき
				} else {
					moveCount    = 24;
					moveEndCount = 28;
					reTryMoveAdjustX = myUnit.isPlayer() ? -350 : 350;
					reTry = 1;
				}
			} else if (enemyUnit.nowCmdKind == 6) {
				if (enemyUnit.nowCmdTargetIdx == myUnit.idx) {
					setupMoveTarget1Walk(enemyUnit);
					if (myUnit.nowCmdTargetIdx == enemyUnit.idx) moveEndCount = 12;
				// 相手が自らを狙っていないとき
				} else {
					moveHalf = true;
					reTry = 1;
				}
			} else {
				setupMoveTarget1Walk(enemyUnit);
			}
		} else if (myUnit.nowCmdKind == 6 && enemyUnit.nowCmdKind == 1) {
			// 相手が自身を狙っているとき
			if (enemyUnit.nowCmdTargetIdx == myUnit.idx) {
				moveEndCount = 1;
				moveHalf     = true;
			// 相手が自身を狙っていないとき
			} else {
				// Step 100 sideways, plus 100 vertically only when the units stand in different
				// cells (+100 from cell 0, -100 otherwise).
				moveAdjustX = myUnit.isEnemy() ? -100 : 100;
				// 同じセルではないとき-上下移動
				if (myUnit.cellIdx != enemyUnit.cellIdx) moveAdjustY = myUnit.cellIdx == 0 ? 100 : -100;
			}
		}
	}
	// 移動アクション - 相手の位置へ移動
	private void setupMoveTarget1Walk(DataUnit enemyUnit) {
		moveAdjustX = enemyUnit.isEnemy() ? 150 : -150;
	}
	// 本アクション初期化
	void setupMainAction(DataUnit myUnit, DataUnit enemyUnit, DataUnit[] unitData, boolean auraFlag, long frameCounter) {
		kind = myUnit.nowCmdKind;
		isCoop = auraFlag;
		isTopCmd = myUnit.nowCmdTopFlag;
		targetIdx = enemyUnit.idx;
		if (myUnit.isAura && kind == 1) {
			reTry = (int)(frameCounter % 3);
		}
		// 最初にコマンドを持つユニットのコマンド種類
		int e = 0;
		boolean isSyncAction = false;
		for (DataUnit u : unitData) {
			if (u.nowCmdKind != 0) {
				e = u.nowCmdKind;
				isSyncAction = true;
				break;
			}
		}
		// 共闘
		if (auraFlag) {
			if (kind == 2 || kind == 4 || kind == 5) targetIdx = myUnit.idx;
			// 同時行動アクション
			if (isSyncAction) {
				setupCoopVsMainAction(myUnit.nowCmdKind, e);
			}
		// プレイヤー同士
		} else if (isSyncAction) {
			setupSyncMainAction(myUnit, unitData);
		}
	}
	// 共闘ユニットとの交戦アクション設定
	private void setupCoopVsMainAction(int kindMy, int kindEnemy) {
		if (kindMy == 1 && kindEnemy == 3) {
			syncDmgMiss = true;
		} else if (kindMy == 2 && kindEnemy == 6) {
			syncActUp = 900;
			syncSklUp = 700;
		} else if (kindMy == 3 && kindEnemy == 1) {
			syncActUp = 900;
			syncSklUp = 700;
		} else if (kindMy == 4 && kindEnemy == 5) {
			syncHealMax = true;
			syncActUp = 900;
			syncSklUp = 700;
		} else if (kindMy == 5 && kindEnemy == 4) {
			syncChargeNg = true;
		} else if (kindMy == 6 && kindEnemy == 2) {
			syncDmgInvalid = true;
		}
	}
	// プレイヤー同士の同時行動アクション設定
	private void setupSyncMainAction(DataUnit myUnit, DataUnit[] u) {
		if (myUnit.nowCmdKind == 1) {
			for (DataUnit unit : u) {
				if (unit.nowCmdKind == 1) {
					// 自分を狙っているとき - 早終わり・ダメージアップ
					if (unit.nowCmdTargetIdx == myUnit.idx) { isQuickEnd = true; syncDmgUp = true; }
				} else if (unit.nowCmdKind == 6) {
					// 自分を狙っているとき - 早終わり・ダメージ無効
					if (unit.nowCmdTargetIdx == myUnit.idx) { isQuickEnd = true; syncDmgInvalid = true; }
				} else if (unit.nowCmdKind == 2) {
					syncDmgDown = true;
				} else if (unit.nowCmdKind == 3) {
					syncDmgMiss = true;
				} else if (unit.nowCmdKind == 4) {
					syncDmgInvalid = true;
				}
			}
		} else if (myUnit.nowCmdKind == 2) {
			for (DataUnit unit : u) {
				if (unit.nowCmdKind == 1) {
					if (unit.nowCmdTargetIdx == targetIdx) { syncActUp = 500; syncSklUp = 250; }
				} else if (unit.nowCmdKind == 2) {
					syncDefUp = true;
				} else if (unit.nowCmdKind == 3) {
					syncActUp = 990;
				} else if (unit.nowCmdKind == 4) {
					syncDefUp = true;
				} else if (unit.nowCmdKind == 6) {
					if (unit.nowCmdTargetIdx == targetIdx) { syncDefNg = true; }
				}
			}
		} else if (myUnit.nowCmdKind == 3) {
			for (DataUnit unit : u) {
				if (unit.nowCmdKind == 1) {
					if (unit.nowCmdTargetIdx == targetIdx) { syncActUp = 500; syncSklUp = 300; }
				} else if (unit.nowCmdKind == 2 || unit.nowCmdKind == 3) {
					syncActUp = 990;
				} else if (unit.nowCmdKind == 6) {
					if (unit.nowCmdTargetIdx == targetIdx) { syncActUp = 500; syncSklUp = 500; }
				}
			}
		} else if (myUnit.nowCmdKind == 4) {
			for (DataUnit unit : u) {
				if (unit.nowCmdKind == 1) {
					if (unit.nowCmdTargetIdx == targetIdx) syncHealMax = true;
				} else if (unit.nowCmdKind == 2 || unit.nowCmdKind == 3 || unit.nowCmdKind == 4 || unit.nowCmdKind == 5) {
					syncHealMax = true;
				} else if (unit.nowCmdKind == 6) {
					if (unit.nowCmdTargetIdx == targetIdx) syncHealMax = true;
				}
			}
		} else if (myUnit.nowCmdKind == 5) {
			for (DataUnit unit : u) {
				if (unit.nowCmdKind == 1) {
					if (unit.nowCmdTargetIdx == targetIdx) syncSklUp = 700;
				} else if (unit.nowCmdKind == 2 || unit.nowCmdKind == 3 || unit.nowCmdKind == 4 || unit.nowCmdKind == 5) {
					syncSklUp = 700;
				} else if (unit.nowCmdKind == 6) {
					if (unit.nowCmdTargetIdx == targetIdx) syncChargeNg = true;
				}
			}
		} else if (myUnit.nowCmdKind == 6) {
			for (DataUnit unit : u) {
				if (unit.nowCmdKind == 1) {
					// 自分を狙っているとき - ダメージアップ
					if (unit.nowCmdTargetIdx == myUnit.idx) syncDmgUp = true;
				} else if (unit.nowCmdKind == 3) {
					syncDmgMiss = true;
				} else if (unit.nowCmdKind == 4) {
					syncDmgInvalid = true;
				} else if (unit.nowCmdKind == 6) {
					// 自分を狙っているとき - ダメージアップ
					if (unit.nowCmdTargetIdx == myUnit.idx) syncDmgUp = true;
				}
			}
		}
	}
	// 終了アクション初期化
	void setupEndAction(DataUnit myUnit, DataUnit enemyUnit, boolean auraFlag) {
		kind = 20;
		// 交戦あり
		if (auraFlag == false && enemyUnit.nowCmdKind != 0) {
			setupSyncEndAction(myUnit, enemyUnit);
		}
	}
	private void setupSyncEndAction(DataUnit myUnit, DataUnit enemyUnit) {
		if (myUnit.nowCmdKind == 1) {
			// 相手が自分を狙っているとき - 早終わり
			if (enemyUnit.nowCmdKind == 1) {
				// Kind 11 replaces the default 20 when a kind 1 or kind 6 opponent targets this
				// unit.
				if (enemyUnit.nowCmdTargetIdx == myUnit.idx) { kind = 11; }
			} else if (enemyUnit.nowCmdKind == 6) {
				if (enemyUnit.nowCmdTargetIdx == myUnit.idx) { kind = 11; }
			}
		}
	}
}
