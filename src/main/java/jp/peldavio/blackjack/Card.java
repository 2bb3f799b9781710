/*
 * Tracks one 52-card deck plus up to ten cards each for the dealer and two player hands. It draws
 * cards at random without repeats and evaluates hands. InitCard must run first to mark every slot
 * empty (-1) and every card unused. SetCardNum then fills slots the caller chooses, and the check
 * methods read only the first two slots, as after a deal.
 */
package jp.peldavio.blackjack;

import java.util.Random;

public class Card {
	final int MAX_CARD = 52;
	final int MAX_HAND = 10;

	// カード番号 = スート(1〜4)×100 + 数字(1〜13)、未設定は-1
	int dealersCardNum[] = new int[MAX_HAND];
	int playerCardNum[][] = new int[2][MAX_HAND];
	/**
	 * Indexed by the 0..51 draw index, not by the encoded card number.
	 */
	boolean usedCardFlag[] = new boolean[MAX_CARD];

	public Card(MenuScreen menuScreen) {
	}
	public void InitCard() {
		for(int i= 0; i < MAX_HAND; i++){
		 dealersCardNum[i] = -1;
		 for(int p = 0;p < 2;p++){
			 playerCardNum[p][i] = -1; 		 
		 }
		}
		for(int i= 0; i < MAX_CARD; i++){
			 usedCardFlag[i] = false; 		 
		} 			
	}
	public int SetCardNum(boolean DealerFlag , int PlayerNum , int cardSetNum){
		int cardNum;
		int suit;
		Random random = new Random();
		cardNum = random.nextInt(MAX_CARD);
		// The loop exits only on an unused index, so at least one of the 52 cards must still be
		// free.
		while(usedCardFlag[cardNum] == true){
			cardNum = random.nextInt(MAX_CARD);
		}
		usedCardFlag[cardNum] = true;
		suit = cardNum /13;
		// Example: index 27 gives suit 27/13 = 2, then 27 - 26 + 300 + 1 = 302, which is rank 2 of
		// suit 3; ranks always land in 1..13.
		cardNum = cardNum - suit*13 +(suit+1)*100 + 1;

		if(DealerFlag == true){
			dealersCardNum[cardSetNum] = cardNum; 
		}
		else{
			playerCardNum[PlayerNum][cardSetNum] = cardNum; 			
		}

		return cardNum; 

	}
	public int GetCardNum(boolean DealerFlag , int PlayerNum ,int SetCardNum){
		if(DealerFlag == true){
			return dealersCardNum[SetCardNum];
		}
		else{
			return playerCardNum[PlayerNum][SetCardNum];
		}
	}
	public boolean CheckBlackJackFlag(boolean DealerFlag , int PlayerNum){
		if(DealerFlag == true){
			// True for an ace with a 10, J, Q or K in the first two slots, in either order; empty
			// slots hold -1, whose remainder is -1, so they never match.
			if(dealersCardNum[0] % 100 == 1 && (dealersCardNum[1] % 100 >= 10) &&(dealersCardNum[1] % 100 <= 13)){
				return true;
			}
			if(dealersCardNum[1] % 100 == 1 && (dealersCardNum[0] % 100 >= 10) &&(dealersCardNum[0] % 100 <= 13)){
				return true;
			}
			
		}
		else{
			if( playerCardNum[PlayerNum][0] % 100 == 1 && (playerCardNum[PlayerNum][1] % 100 >= 10) &&(playerCardNum[PlayerNum][1] % 100 <= 13)){
				return true;
			}
			if( playerCardNum[PlayerNum][1] % 100 == 1 && (playerCardNum[PlayerNum][0] % 100 >= 10) &&(playerCardNum[PlayerNum][0] % 100 <= 13)){
				return true;
			} 
		}
		return false;
	}
	public int GetSumCardNum(boolean DealerFlag , int PlayerNum){
		int i, sum,cardNum;
		int aceCount = 0;
		sum = 0;

		for(i=0; i< MAX_HAND; i++)
		{
			if(DealerFlag == true){
				if(dealersCardNum[i] != -1){
					cardNum = dealersCardNum[i] % 100;
					// Face cards count 10 and aces start at 1.
					if(cardNum > 10){
						cardNum = 10;
					}
					sum += cardNum;
					if(cardNum == 1){
						aceCount++;
					}
				}			
			}
			else{
				if(playerCardNum[PlayerNum][i] != -1){
					cardNum = playerCardNum[PlayerNum][i] % 100;
					if(cardNum > 10){
						cardNum = 10;
					}
					sum += cardNum;
					if(cardNum == 1){
						aceCount++;
					}
				}			
			}
		}
		
		//エイシーの枚数分判定。22以上にならない限り+10
		for(int j=0; j<aceCount; j++){
			// Each ace may add 10 only while the total stays at or below 21. For A, A, 9 the base
			// of 11 becomes 21, and the second ace stops the loop.
			if( sum + 10 <= 21){
				sum +=10;
			}else{
				break;
			}
			
		}
		return sum;
	}

	/**
	 * Ranks above 10 count as 10, so a 10 and a king count as a pair; the player side always reads
	 * hand 0.
	 */
	public boolean CheckSpritFlag(boolean DealerFlag){
		int rank1 ,rank2 ;
		if(DealerFlag == true){
			rank1 = dealersCardNum[0] % 100;
			rank2 = dealersCardNum[1] % 100;

		}
		else{
			rank1 = playerCardNum[0][0] % 100;
			rank2 = playerCardNum[0][1] % 100;
	
		}
		if(rank1 > 10){
			rank1 = 10;
		}
		if(rank2 > 10){
			rank2 = 10;
		}
	    if(rank1 == rank2){
	    	return true;
	    }
	    else{
	    	return false;
	    }
	}

	public void ExeSpritProcess(){

		// Moves the second card of hand 0 into the first slot of hand 1 and empties its old slot,
		// leaving one card in each hand.
		playerCardNum[1][0] = playerCardNum[0][1] ;
		playerCardNum[0][1] = -1;
	}


	public boolean CheckAPairFlag(boolean DealerFlag , int PlayerNum){
		if(DealerFlag == true){
			// True only for two aces in the first two slots.
			if(dealersCardNum[0] % 100 == 1 && dealersCardNum[1] % 100 == 1 ){
				return true;
			}			
		}
		else{
			if(playerCardNum[PlayerNum][0] % 100 == 1 && playerCardNum[PlayerNum][1] % 100 == 1 ){
				return true;
			}			
		}
		return false;
	}
  
}
