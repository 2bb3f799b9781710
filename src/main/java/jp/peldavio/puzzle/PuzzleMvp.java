/*
 * Picks the MVPs of a four-player battle and builds the result dialog for the player at index 0.
 * setPlayerData supplies the players, setMvp fills tdId, spId and uiId with comma-joined user ids,
 * and getDialogMessage reads these plus fiId, which this class never assigns. getDialogMessage
 * turns each id into a name through userIndex, adds up the local player's score, and sends the
 * total through pif.sendResult before it returns the text. Both methods expect four non-null
 * entries, so remove must come last.
 */
package jp.peldavio.puzzle;

import android.util.SparseIntArray;

class PuzzleMvp {
	private PuzzleInterface pif;
	/**
	 * setMvp and getDialogMessage read indexes 0 to 3 without checks, and index 0 is always
	 * treated as the local player whose score is computed.
	 */
	private MvpPlayerData[] playerData = new MvpPlayerData[4];
	/**
	 * Each id string holds comma-separated user ids. An empty string means no winner, and for spId
	 * and uiId so does "0".
	 */
	public String fiId = "";
	public String tdId = "";
	public String spId = "";
	public String uiId = "";

	PuzzleMvp(PuzzleInterface pif) {
		this.pif = pif;
	}
	/**
	 * This nulls the four slots of whatever array setPlayerData last stored, which is the caller's
	 * own array. Any later setMvp or getDialogMessage call then throws NullPointerException.
	 */
	public void remove() {
		pif = null;
		playerData[0] = null;
		playerData[1] = null;
		playerData[2] = null;
		playerData[3] = null;
		playerData = null;
	}
	public void setPlayerData(MvpPlayerData[] data) {
		playerData = data;
	}
	public void setMvp() {
		int userId;
		int tdMax, spMax, uiMax;
		tdMax = spMax = uiMax = 0;
		int spTotal, uiTotal;
		spTotal = uiTotal = 0;
		int tdPoint, spPoint, uiPoint;
		StringBuilder tdBuilder = new StringBuilder(128);
		StringBuilder spBuilder = new StringBuilder(128);
		StringBuilder uiBuilder = new StringBuilder(128);
		// Dead players are skipped in all three categories. Players with equal points are joined
		// in order, such as "3,7".
		for (int i = 0; i < 4; i++) {
			if(playerData[i].dead) {
				continue;
			}
			userId = playerData[i].userId;
			tdPoint = playerData[i].damagePoint;
			spPoint = playerData[i].supportPoint;
			uiPoint = playerData[i].itemPoint;
			// tdMax starts at 0 and the test is >=, so a living player with 0 damage is still
			// listed. For example, damages 0 and 0 give "id1,id2", and tdId stays empty only when
			// all four are dead.
			if(tdPoint >= tdMax) {
				if(tdPoint > tdMax) {
					tdBuilder.setLength(0);
					tdBuilder.append(userId);
					tdMax = tdPoint;
				} else {
					tdBuilder.append(",");
					tdBuilder.append(userId);
				}
			}
			// Support and item points count only when above zero. A tie at zero therefore never
			// adds an id, unlike damage.
			if(spPoint > 0) {
				spTotal += spPoint;
				if(spPoint > spMax) {
					spBuilder.setLength(0);
					spBuilder.append(userId);
					spMax = spPoint;
				} else if(spPoint == spMax) {
					spBuilder.append(",");
					spBuilder.append(userId);
				}
			}
			if(uiPoint > 0) {
				// CPU players never win the item MVP, and their item points are left out of
				// uiTotal.
				if(!playerData[i].cpu) {
					uiTotal += uiPoint;
					if (uiPoint > uiMax) {
						uiBuilder.setLength(0);
						uiBuilder.append(userId);
						uiMax = uiPoint;
					} else if (uiPoint == uiMax) {
						uiBuilder.append(",");
						uiBuilder.append(userId);
					}
				}
			}
		}
		// With no support points at all the builder is still empty, so it becomes "0", which
		// getDialogMessage shows as mvp_none.
		if(spTotal == 0) {
			spBuilder.append(0);
		}
		if(uiTotal == 0) {
			uiBuilder.append(0);
		}
		tdId = tdBuilder.toString();
		spId = spBuilder.toString();
		uiId = uiBuilder.toString();
	}
	String getDialogMessage(SparseIntArray userIndex,
	                        int baseScore, boolean playAlone) {
		int itemPoint = playerData[0].itemPoint;
		int bonusPoint = 0;
		int totalPoint;
		int basePoint = baseScore;
		int aliveBonus = 0;
		int aliveCount = 0;
		boolean aliveAll;
		for (int i = 0; i < 4; i++) {
			if(!playerData[i].dead) {
				aliveCount += 1;
			}
		}
		aliveAll = (aliveCount == 4);
		// A limit of -1 keeps trailing empty fields. An empty id string splits into one empty
		// element, which hits the mvp_none branch.
		String[] fiStr = fiId.split(",", -1);
		String[] tdStr = tdId.split(",", -1);
		String[] spStr = spId.split(",", -1);
		String[] uiStr = uiId.split(",", -1);
		int fiLen = fiStr.length;
		int tdLen = tdStr.length;
		int spLen = spStr.length;
		int uiLen = uiStr.length;
		StringBuilder fiBuilder = new StringBuilder(128);
		StringBuilder tdBuilder = new StringBuilder(128);
		StringBuilder spBuilder = new StringBuilder(128);
		StringBuilder uiBuilder = new StringBuilder(128);
		// For example, baseScore 95 gives ceil(9.5) = 10 per MVP title, and 20 more only when all
		// four players are alive.
		int mvpPoint = (int) Math.ceil(baseScore * 0.1);
		if(aliveAll) {
			aliveBonus = mvpPoint * 2;
		}
		int id;
		int index;
		String name;
		if(playAlone) {
			for (int i = 0; i < fiLen; i++) {
				// The first empty or "1" entry ends the list as mvp_none, even if names were
				// already appended.
				if (fiStr[i].isEmpty() || fiStr[i].equals("1")) {
					fiBuilder.append(pif.getString("mvp_none"));
					break;
				} else {
					id = Integer.parseInt(fiStr[i]);
					// SparseIntArray.get returns 0 for a missing key, so an id not in userIndex
					// resolves to player 0.
					index = userIndex.get(id);
					name = playerData[index].name;
					if (i == 0) {
						fiBuilder.append(name);
					} else {
						fiBuilder.append(pif.getString("mvp_space"));
						fiBuilder.append(name);
					}
					// The local player earns mvpPoint once for each title entry that resolves to
					// index 0.
					if (index == 0) {
						bonusPoint += mvpPoint;
					}
				}
			}
		}
		for (int i = 0; i < tdLen; i++) {
			if (tdStr[i].isEmpty()) {
				tdBuilder.append(pif.getString("mvp_none"));
				break;
			} else {
				id = Integer.parseInt(tdStr[i]);
				index = userIndex.get(id);
				name = playerData[index].name;
				if (i == 0) {
					tdBuilder.append(name);
				} else {
					tdBuilder.append(pif.getString("mvp_space"));
					tdBuilder.append(name);
				}
				if (index == 0) {
					bonusPoint += mvpPoint;
				}
			}
		}
		for (int i = 0; i < spLen; i++) {
			if (spStr[i].isEmpty()) {
				spBuilder.append(pif.getString("mvp_none"));
				break;
			} else {
				id = Integer.parseInt(spStr[i]);
				// The "0" written by setMvp marks no winner and must be caught before the
				// userIndex lookup.
				if(id == 0) {
					spBuilder.append(pif.getString("mvp_none"));
					break;
				}
				index = userIndex.get(id);
				name = playerData[index].name;
				if (i == 0) {
					spBuilder.append(name);
				} else {
					spBuilder.append(pif.getString("mvp_space"));
					spBuilder.append(name);
				}
				if (index == 0) {
					bonusPoint += mvpPoint;
				}
			}
		}
		for (int i = 0; i < uiLen; i++) {
			if (uiStr[i].isEmpty()) {
				uiBuilder.append(pif.getString("mvp_none"));
				break;
			} else {
				id = Integer.parseInt(uiStr[i]);
				if(id == 0) {
					uiBuilder.append(pif.getString("mvp_none"));
					break;
				}
				index = userIndex.get(id);
				name = playerData[index].name;
				if (i == 0) {
					uiBuilder.append(name);
				} else {
					uiBuilder.append(pif.getString("mvp_space"));
					uiBuilder.append(name);
				}
				if (index == 0) {
					// The item bonus grows with item points. For example, base 100 and item 5 give
					// ceil(105 × 0.05) = ceil(5.25) = 6.
					bonusPoint += (int) Math.ceil((basePoint + itemPoint) * 0.01 * itemPoint);
				}
			}
		}
		// This runs after the name lists are built, so a dead local player still sees the MVP
		// names but gets base 10 and no bonuses. itemPoint is still added.
		if(playerData[0].dead) {
			bonusPoint = 0;
			aliveBonus = 0;
			basePoint = 10;
		}
		totalPoint = basePoint + bonusPoint + aliveBonus + itemPoint;
		// The score is reported before the message is built.
		pif.sendResult(1, totalPoint);
		StringBuilder messageBuilder = new StringBuilder();
		if(playAlone) {
			messageBuilder.append(pif.getString("mvp_finish")).append(fiBuilder.toString()).append("\n\n");
		}
		messageBuilder.append(pif.getString("mvp_damage"))
				.append(tdBuilder.toString()).append("\n\n")
				.append(pif.getString("mvp_support"))
				.append(spBuilder.toString()).append("\n\n")
				.append(pif.getString("mvp_item"))
				.append(uiBuilder.toString()).append("\n\n")
				.append("-------------------------------\n\n")
				.append(pif.getString("mvp_base")).append(basePoint).append("\n")
				.append(pif.getString("mvp_item_point")).append(itemPoint).append("\n")
				.append(pif.getString("mvp_bonus")).append(bonusPoint).append("\n")
				.append(pif.getString("mvp_survival")).append(aliveBonus).append("\n\n")
				.append(pif.getString("mvp_total")).append(totalPoint);
		return messageBuilder.toString();
	}
}
