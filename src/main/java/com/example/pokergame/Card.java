/*
 * Deals and scores a five-card draw hand for two sides, the player (side 0) and the CPU (side 1),
 * from a 54-card deck where the two jokers are wild. The hands live in cardNum and the deck in
 * usedCardFlag, and DrawCard and ReturnCard keep the two consistent, so CreatCard (which calls
 * Init) must run before any exchange. SelectCardCPU writes the CPU row of
 * GameScreen.selectCardFlag, and SetCardNum reads both rows of that array to replace cards.
 * Evaluate turns a hand into a score array {category, ranks...}, which CheckPokerHand,
 * CheckResult, GetPlusHandName and the CPU strength logic all compare.
 */
package com.example.pokergame;

import java.util.Random;

/**
 * Five-card draw for GameScreen: 52 cards and 2 jokers (wild), dealt without replacement.
 * カード番号 = スート(1〜4)×100 + 数字(1〜13)、ジョーカーは501と502、配布前は0。
 * 手役: 0役なし 1ワンペア 2ツーペア 3スリーカード 4ストレート 5フラッシュ 6フルハウス
 * 7フォーカード 8ストレートフラッシュ 9ロイヤルストレートフラッシュ 10ファイブカード
 */
public class Card {
	/**
	 * Deck indexes run 0..53: 0..51 are the normal cards and 52 and 53 are the jokers.
	 */
	static final int MAX_CARD = 54;
	static final int MAX_PLAYER = GameScreen.MAX_PLAYER;
	static final int MAX_HAND = GameScreen.MAX_HAND;

	GameScreen mGameScreen;
	Random random = new Random();

	// 手札（0:プレイヤー 1:CPU）
	int cardNum[][] = new int[MAX_PLAYER][MAX_HAND];
	// 山札の使用済みフラグ（0〜51通常カード、52,53ジョーカー）
	boolean usedCardFlag[] = new boolean[MAX_CARD];

	public Card(GameScreen gameScreen) {
		mGameScreen = gameScreen;
	}

	// 手札を空にして山札を戻す
	public void Init() {
		for (int i = 0; i < MAX_PLAYER; i++) {
			for (int k = 0; k < MAX_HAND; k++) {
				cardNum[i][k] = 0;
			}
		}
		for (int i = 0; i < MAX_CARD; i++) {
			usedCardFlag[i] = false;
		}
	}

	// 山札を切り直して5枚ずつ配る
	public void CreatCard() {
		// Init runs first so that every card is back in the deck before dealing; side 0 receives
		// its five cards before side 1.
		Init();
		for (int i = 0; i < MAX_PLAYER; i++) {
			for (int k = 0; k < MAX_HAND; k++) {
				cardNum[i][k] = DrawCard();
			}
		}
	}

	public int GetCardNum(int side, int idx) {
		return cardNum[side][idx];
	}

	// 山札から1枚引く
	private int DrawCard() {
		// Draws by rejection, picking random indexes until an unused one turns up.
		int index = random.nextInt(MAX_CARD);
		while (usedCardFlag[index]) {
			index = random.nextInt(MAX_CARD);
		}
		usedCardFlag[index] = true;
		return IndexToNum(index);
	}

	// 山札に1枚戻す
	private void ReturnCard(int num) {
		// A 0 entry is an empty slot and is skipped, because NumToIndex(0) would give (0-1)*13+0-1
		// = -14.
		if (num != 0) {
			usedCardFlag[NumToIndex(num)] = false;
		}
	}

	private static int IndexToNum(int index) {
		if (index >= 52) {
			// Index 52 becomes 501 and index 53 becomes 502.
			return 501 + (index - 52);
		}
		// Example: index 27 gives 27/13=2, so suit 3, and 27%13=1, so number 2, which makes 302.
		return (index / 13 + 1) * 100 + index % 13 + 1;
	}

	private static int NumToIndex(int num) {
		if (num >= 501) {
			return 52 + (num - 501);
		}
		// Inverse of IndexToNum: 302 gives (3-1)*13+2-1 = 27.
		return (num / 100 - 1) * 13 + num % 100 - 1;
	}

	// 手役の判定
	public int CheckPokerHand(int side) {
		// Only the category, element 0 of the score, is returned; the tie-break ranks are dropped.
		return Evaluate(cardNum[side])[0];
	}

	/**
	 * CPUの強さ(0〜10、5が普通)で配られた手札を作り直す。強いCPUはプレイヤーより強い手を、
	 * 弱いCPUはプレイヤーより弱い手を、|強さ-5|×20%の確率で引き直して狙う。
	 */
	public void CheckChangeCPUHand(int strong, int cpuHand, int playerHand) {
		// Example: strong 8 gives rate 60, so the redraw happens 60% of the time, and strong 0 or
		// 10 gives 100, so it always happens. strong 5 gives 0 and returns at once.
		int rate = Math.abs(strong - 5) * 20;
		if (rate == 0 || random.nextInt(100) >= rate) {
			return;
		}
		// Each of the up to 30 tries returns all five CPU cards to the deck before drawing, so the
		// same cards can come back. If no try meets the goal, the hand from the last try stays.
		for (int tryCount = 0; tryCount < 30; tryCount++) {
			for (int k = 0; k < MAX_HAND; k++) {
				ReturnCard(cardNum[1][k]);
			}
			for (int k = 0; k < MAX_HAND; k++) {
				cardNum[1][k] = DrawCard();
			}
			int hand = CheckPokerHand(1);
			if ((strong > 5 && hand > playerHand) || (strong < 5 && hand < playerHand)) {
				return;
			}
		}
	}

	/**
	 * 選択されたカード(GameScreen.selectCardFlag)を新しいカードに交換する。CPUの交換は強さに応じて
	 * 引き直し、強いCPUは良い方の、弱いCPUは悪い方の結果を残す。
	 */
	public void SetCardNum(int strong, int playerHand, int cpuHand) {
		boolean[][] select = mGameScreen.selectCardFlag;
		// 交換するカードは山札に戻さない（捨て札）
		for (int k = 0; k < MAX_HAND; k++) {
			if (select[0][k]) {
				cardNum[0][k] = DrawCard();
			}
		}
		int[] best = null;
		int[] bestScore = null;
		// Example: strong 8 gives 4 tries and strong 5 gives 1 try, which simply keeps the first
		// draw.
		int tries = 1 + Math.abs(strong - 5);
		for (int t = 0; t < tries; t++) {
			// A clone lets every try start from the same pre-exchange CPU hand; only the positions
			// flagged in select[1] are redrawn.
			int[] hand = cardNum[1].clone();
			for (int k = 0; k < MAX_HAND; k++) {
				if (select[1][k]) {
					hand[k] = DrawCard();
				}
			}
			int[] score = Evaluate(hand);
			// Compare orders score arrays lexicographically, so category wins first and then the
			// ranks in order.
			int cmp = best == null ? 0 : Compare(score, bestScore);
			if (best == null || (strong > 5 && cmp > 0) || (strong < 5 && cmp < 0)) {
				if (best != null) {
					// The drawn cards of the losing candidate go back to the deck, so that later
					// tries and later deals can draw them.
					ReturnDrawn(best, select[1]);
				}
				best = hand;
				bestScore = score;
			} else {
				ReturnDrawn(hand, select[1]);
			}
		}
		// best is always set here, because tries is at least 1 and the first try is always taken.
		cardNum[1] = best;
	}

	private void ReturnDrawn(int[] hand, boolean[] select) {
		for (int k = 0; k < MAX_HAND; k++) {
			if (select[k]) {
				ReturnCard(hand[k]);
			}
		}
	}

	/**
	 * CPUの交換するカードを選ぶ（GameScreen.selectCardFlag[1]）。役になっているカードとジョーカー
	 * は残す。役なしでフラッシュまで4枚ならその4枚、そうでなければ一番強いカードを残す。
	 */
	public void SelectCardCPU() {
		int[] hand = cardNum[1];
		boolean[] keep = new boolean[MAX_HAND];
		boolean any = false;
		for (int k = 0; k < MAX_HAND; k++) {
			// Jokers are always kept and do not count toward any.
			if (hand[k] >= 501) {
				keep[k] = true;
				continue;
			}
			for (int i = 0; i < MAX_HAND; i++) {
				// A card is kept when another non-joker shares its number, for example 205 and 305
				// (both 5). This also covers three and four of a kind.
				if (i != k && hand[i] < 501 && hand[i] % 100 == hand[k] % 100) {
					keep[k] = true;
					any = true;
				}
			}
		}
		// With no paired numbers, a straight, flush or better, which may be reached through a
		// joker, keeps all five cards.
		if (!any && Evaluate(hand)[0] >= 4) {
			for (int k = 0; k < MAX_HAND; k++) {
				keep[k] = true;
			}
			any = true;
		}
		if (!any) {
			// Indexed by suit 1..4; slot 0 stays unused.
			int[] suitCount = new int[5];
			for (int k = 0; k < MAX_HAND; k++) {
				if (hand[k] < 501) {
					suitCount[hand[k] / 100]++;
				}
			}
			for (int s = 1; s <= 4; s++) {
				// Four cards of one suit are kept and the odd one is exchanged, chasing a flush.
				if (suitCount[s] >= 4) {
					for (int k = 0; k < MAX_HAND; k++) {
						if (hand[k] / 100 == s) {
							keep[k] = true;
						}
					}
					any = true;
				}
			}
		}
		if (!any) {
			int high = -1;
			for (int k = 0; k < MAX_HAND; k++) {
				// Rank puts the ace at 14, and the strict > keeps the first card among equal
				// ranks.
				if (hand[k] < 501 && (high < 0 || Rank(hand[k]) > Rank(hand[high]))) {
					high = k;
				}
			}
			if (high >= 0) {
				keep[high] = true;
			}
		}
		for (int k = 0; k < MAX_HAND; k++) {
			// The flag means "exchange", so it is the inverse of keep.
			mGameScreen.selectCardFlag[1][k] = !keep[k];
		}
	}

	/**
	 * 勝敗判定（1:プレイヤーの勝ち 2:CPUの勝ち）。同じ役なら役の数字、残りのカードの順に比べ、
	 * それでも同じなら一番強いカードのスートで決め、それも同じならCPUの勝ち。
	 */
	public int CheckResult(int playerHand, int cpuHand) {
		if (playerHand != cpuHand) {
			// A higher category number wins outright.
			return playerHand > cpuHand ? 1 : 2;
		}
		// With equal categories, the score arrays are compared. If they are still equal, the suit
		// of each side's best non-joker card decides, and a full tie falls to the else branch,
		// which is the CPU.
		int cmp = Compare(Evaluate(cardNum[0]), Evaluate(cardNum[1]));
		if (cmp == 0) {
			cmp = Integer.compare(TopSuit(cardNum[0]), TopSuit(cardNum[1]));
		}
		return cmp > 0 ? 1 : 2;
	}

	// 同じ役のときに手役名に付ける補足（役を決めている数字）
	public String GetPlusHandName(int side) {
		// score[1] is the rank that defines the hand, for example the paired rank or the
		// straight's top card.
		int[] score = Evaluate(cardNum[side]);
		String name = RankName(score[1]);
		// The lang value "en" gets ASCII parentheses with a leading space; any other value gets
		// full-width ones.
		if ("en".equals(mGameScreen.getMainActivity().lang)) {
			return " (" + name + ")";
		}
		return "（" + name + "）";
	}

	private static String RankName(int rank) {
		switch (rank) {
		case 14: return "A";
		case 13: return "K";
		case 12: return "Q";
		case 11: return "J";
		default: return String.valueOf(rank);
		}
	}

	// エースを14とした数字
	private static int Rank(int num) {
		int r = num % 100;
		// The ace (1) maps to 14, and so does a joker, since 501%100 is 1; callers filter jokers
		// out first.
		return r == 1 ? 14 : r;
	}

	// ジョーカーを除いた一番強いカードのスート
	private static int TopSuit(int[] hand) {
		int top = 0;
		for (int num : hand) {
			// Jokers and empty slots are skipped, and equal ranks go to the higher suit number.
			if (num < 501 && num != 0 && (top == 0 || Rank(num) > Rank(top)
					|| (Rank(num) == Rank(top) && num / 100 > top / 100))) {
				top = num;
			}
		}
		// A hand with no real card returns 0.
		return top == 0 ? 0 : top / 100;
	}

	private static int Compare(int[] a, int[] b) {
		// Only the shared length is compared, so arrays that match over the shorter length count
		// as equal. Example: {1,9,...} against {1,7,...} gives a positive result.
		for (int i = 0; i < a.length && i < b.length; i++) {
			if (a[i] != b[i]) {
				return Integer.compare(a[i], b[i]);
			}
		}
		return 0;
	}

	/**
	 * 手役と比較用の数字列 {役, 数字...} を返す。ジョーカーは一番強くなるカードに置き換える。
	 */
	static int[] Evaluate(int[] hand) {
		int jokers = 0;
		// Non-jokers fill the first n slots, and EvaluateWild fills the rest with joker
		// substitutes.
		int[] ranks = new int[MAX_HAND];
		int[] suits = new int[MAX_HAND];
		int n = 0;
		for (int num : hand) {
			if (num >= 501) {
				jokers++;
			} else {
				ranks[n] = Rank(num);
				suits[n] = num / 100;
				n++;
			}
		}
		return EvaluateWild(ranks, suits, n, jokers);
	}

	private static int[] EvaluateWild(int[] ranks, int[] suits, int n, int jokers) {
		if (jokers == 0) {
			return EvaluateFixed(ranks, suits);
		}
		int[] best = null;
		// Each joker is tried as all 52 suit/rank pairs, including duplicates of real cards, which
		// is how five of a kind arises. Two jokers mean 52*52 = 2704 fixed evaluations, and the
		// best score by Compare wins.
		for (int suit = 1; suit <= 4; suit++) {
			for (int rank = 2; rank <= 14; rank++) {
				int[] r = ranks.clone();
				int[] s = suits.clone();
				r[n] = rank;
				s[n] = suit;
				int[] score = EvaluateWild(r, s, n + 1, jokers - 1);
				if (best == null || Compare(score, best) > 0) {
					best = score;
				}
			}
		}
		return best;
	}

	private static int[] EvaluateFixed(int[] ranks, int[] suits) {
		// count is indexed by rank 2..14, so it has size 15.
		int[] count = new int[15];
		for (int r : ranks) {
			count[r]++;
		}
		boolean flush = true;
		for (int s : suits) {
			if (s != suits[0]) {
				flush = false;
			}
		}
		// ストレートの一番上の数字（A-2-3-4-5は5）
		int straightTop = 0;
		// The loop tries tops 14 down to 5, and each of the five ranks needs exactly one card. For
		// top 5 the ranks run 5,4,3,2,1, with 1 mapped to 14, so A-2-3-4-5 scores a top of 5.
		for (int top = 14; top >= 5 && straightTop == 0; top--) {
			boolean ok = true;
			for (int i = 0; i < 5; i++) {
				int r = top - i;
				if (r == 1) {
					r = 14;
				}
				if (count[r] != 1) {
					ok = false;
				}
			}
			if (ok) {
				straightTop = top;
			}
		}
		// 枚数の多い順、同じ枚数なら数字の大きい順
		int[] order = new int[5];
		int m = 0;
		// Example: 9,9,9,4,4 gives order {9,4} with m=2, and 8,8,K,5,2 gives {8,13,5,2}.
		for (int c = 5; c >= 1; c--) {
			for (int r = 14; r >= 2; r--) {
				if (count[r] == c) {
					order[m++] = r;
				}
			}
		}
		int first = count[order[0]];
		int second = m > 1 ? count[order[1]] : 0;
		int hand;
		if (first == 5) {
			hand = 10;
		} else if (straightTop > 0 && flush) {
			// The royal flush is only the straight flush topped by an ace, 10 through A.
			hand = straightTop == 14 ? 9 : 8;
		} else if (first == 4) {
			hand = 7;
		} else if (first == 3 && second == 2) {
			hand = 6;
		} else if (flush) {
			hand = 5;
		} else if (straightTop > 0) {
			hand = 4;
		} else if (first == 3) {
			hand = 3;
		} else if (first == 2 && second == 2) {
			hand = 2;
		} else if (first == 2) {
			hand = 1;
		} else {
			hand = 0;
		}
		int[] score = new int[1 + m];
		score[0] = hand;
		if (straightTop > 0 && hand != 10) {
			// A straight scores just {category, top}, for example 6 through 10 gives {4,10}.
			score = new int[] { hand, straightTop };
		} else {
			System.arraycopy(order, 0, score, 1, m);
		}
		return score;
	}
}
