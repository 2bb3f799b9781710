/*
 * GraphMain holds every bitmap and string for the poker table and paints them onto a Canvas,
 * reading positions and visibility flags from the GameScreen it was built with. InitImage has to
 * run before draw, because draw and its helpers use the background, card back, coin, button,
 * dialog and talk-bar bitmaps without null checks. Game code pushes state in through the Set and
 * Change methods. ChangeEnemyTalk reads GameScreen's gameState, waitCount, hand and bet values to
 * pick a CPU line, and can write faceKind and bluffKind back into GameScreen. The chosen line
 * stays on screen through dispCPUTalkFlag until the talk counter reaches 70.
 */
package com.example.pokergame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.Random;

//背景画像、背景以外の画像、テキスト等の処理を行う

public class GraphMain {
	private GameScreen mGameScreen;
	private PokerActivity mActivity;

	/**
	 * Card bitmaps indexed [row][slot], two rows of five. Only row 0 can get the shine overlay in
	 * draw.
	 */
	private Bitmap [][] mCardImage = new Bitmap [2][5];
	/**
	 * Indices into shineCount, one for each pulsing overlay.
	 */
	static final int SHINE_CARD=0;	static final int SHINE_COIN=1;
	static final int SHINE_BUTTON=2;
	private Bitmap mFaceImage,mCardBack,mCoinImage;
	private Bitmap  mBodyImage;
	private Bitmap mShineCoinImage,mShineCardImage,mShineButtonImage;
	private Bitmap [] mButtonImage = new Bitmap [3];
	private Bitmap mDialogBack,mDialogYes,mDialogNo;

	Bitmap mTalkBarImage;

	/**
	 * Text fields set by the Set methods and drawn by DrawText. handText holds one name per card
	 * row.
	 */
	String mainText="";
	String [] handText = new String [2];
	String moneyText="";
	String betMoneyText="";
	String betMoneyCPUText="";

	/**
	 * Holds the Japanese title by default; InitImage swaps in the English title when lang is "en".
	 */
	String dialogTitleText = "フォールド確認";

	String dialogText="";
	String dialogText2="";

	/**
	 * Per-overlay frame counters advanced in draw. SetImageAlpha sees values from 1 to 61 before
	 * each wraps back to 0.
	 */
	int [] shineCount = new int [3];

	/**
	 * One "already said" flag per talk index, so each line is spoken at most once until init or
	 * InitImage clears the flags. The talk code shown uses indices 0 to 26.
	 */
	boolean [] CPUTalkKind = new boolean [100];
	/**
	 * Must not exceed the length of CPUTalkKind, since both reset loops run up to this bound.
	 */
	static final int MAX_CPU_TALK = 100;

	String CPUTalkText="";

	/**
	 * Talk timer: 0 means idle, 1 means a line was picked this call, and values from 2 to 70 count
	 * further ChangeEnemyTalk calls.
	 */
	int dispCPUTalkCount;
	boolean dispCPUTalkFlag;

	/**
	 * CPU hand value saved when the hand is scored (state 2). State 7 compares against it to see
	 * how the card change moved the hand.
	 */
	int preCPUHand;
	/**
	 * Hand value the CPU "claims" when picking a line; it can be replaced by a random value to
	 * bluff.
	 */
	int saveBluffNum;

	/**
	 * Only stores references here; bitmaps stay null until InitImage runs.
	 */
	public GraphMain(GameScreen gs) {
		mGameScreen = gs;
		mActivity = mGameScreen.getMainActivity();

	}

	/**
	 * Resets the talk timer, flags and hand memory. Unlike InitImage, it keeps CPUTalkText and all
	 * bitmaps.
	 */
	public void init() {
		dispCPUTalkCount = 0;
		dispCPUTalkFlag = false;

		for(int i=0;i<MAX_CPU_TALK;i++)
			CPUTalkKind[i] = false;
		preCPUHand = 0;
		saveBluffNum = 0;
	}
	/**
	 * Hands the end-of-game step to GameScreen.onEnd.
	 */
	public void nextGame() {
		mGameScreen.onEnd();
	}

	/**
	 * obj becomes the background. It is drawn at (0,0) as given and is not passed through
	 * ScaleBMP. Every other image is decoded from resources and scaled, and talk state is reset
	 * the same way init does.
	 */
	public void InitImage(Bitmap obj) {
		mBodyImage = obj;

		dispCPUTalkCount = 0;
		dispCPUTalkFlag = false;

		for(int i=0;i<MAX_CPU_TALK;i++)
			CPUTalkKind[i] = false;
		preCPUHand = 0;
		saveBluffNum = 0;

		CPUTalkText="";

		mFaceImage = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.face1_1));
		mCardBack = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.cardback));
		//カード画像はトランプの絵柄番号のみ
		//ここでは裏を読み込む
		Bitmap tmpCardImage = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.cardback);
		for(int i=0;i<2;i++) {	//2段×5枚の計10枚
			for(int j=0;j<5;j++) {
				mCardImage[i][j] = ScaleBMP(tmpCardImage);
			}
		}
		mTalkBarImage = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.talk_bar));

		// mTmpImg is reused for the coin, buttons and dialog images. Button and dialog images pick
		// a Japanese or English resource by mActivity.lang.
		Bitmap mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.poker_coin);
		mCoinImage = ScaleBMP(mTmpImg);

		if(mActivity.lang.equals("ja"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.decide_button1);
		else if(mActivity.lang.equals("en"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.decide_button_en);
		mButtonImage[0] = ScaleBMP(mTmpImg);

		if(mActivity.lang.equals("ja"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.rule_button1);
		else if(mActivity.lang.equals("en"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.rule_button_en);
		mButtonImage[1] = ScaleBMP(mTmpImg);

		if(mActivity.lang.equals("ja"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.gameover_button1);
		else if(mActivity.lang.equals("en"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.gameover_button_en);
		mButtonImage[2] = ScaleBMP(mTmpImg);

		for(int i=0;i<3;i++)
			shineCount[i] = 0;
		mShineCoinImage = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.shine_coin));
		mShineCardImage = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.shine_card));
		mShineButtonImage = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.shine_button));

		mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.dialog_back);
		mDialogBack = ScaleBMP(mTmpImg);

		if(mActivity.lang.equals("ja"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.yes_button);
		else if(mActivity.lang.equals("en"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.yes_button_en);
		mDialogYes = ScaleBMP(mTmpImg);

		if(mActivity.lang.equals("ja"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.no_button);
		else if(mActivity.lang.equals("en"))
			mTmpImg = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.no_button_en);
		mDialogNo = ScaleBMP(mTmpImg);

		// Japanese dialog strings are set first; the block below replaces all three when lang is
		// "en".
		dialogText = "ゲームを降りますか？";
		dialogText2 = "(現在の賭け金は失われます)";
		if(mActivity.lang.equals("en")) {
			dialogTitleText = "Confirm a fold";
			dialogText = "You fold the this game?";
			dialogText2 = "(You lose a bet money)";
		}
	}

	/**
	 * Returns a new bitmap scaled by GameScreen's width and height factors, with filtering,
	 * truncating each size to int. For example, 100x150 at scales 1.5 and 0.8 gives 150x120. A
	 * null input comes back as null, so a failed decode yields null instead of throwing here.
	 */
	public Bitmap ScaleBMP(Bitmap obj) {
		if(obj==null)	return null;

		return Bitmap.createScaledBitmap(obj,(int)(obj.getWidth()*mGameScreen.mScaleWidth),
				(int)(obj.getHeight()*mGameScreen.mScaleHeight),
				true);
	}
	/**
	 * Sets card [hand][y]: y is the slot from 0 to 4. When open, num picks the drawable named
	 * "c"+num by name (num 12 gives "c12"); otherwise the card back is kept.
	 */
	public void SetCardGraph(boolean openFlag,int hand,int y,int num) {
		Bitmap cardImage = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.cardback);
		if(openFlag==true) {	//オープン時のみトランプの絵柄
			Resources r = mActivity.getResources();
			String tmpfile = "c"+num;
			Log.d("card",tmpfile);
			int rid = r.getIdentifier(tmpfile, "drawable",mActivity.getPackageName());
			cardImage = BitmapFactory.decodeResource(mActivity.getResources(),rid);

		}

		mCardImage[hand][y] = ScaleBMP(cardImage);
		if(mCardImage[hand][y]==null)
			return;
	}
	/**
	 * Looks up the face drawable by name, turning a 0-based face into a 1-based suffix. Enemy 2
	 * with face 0 gives "face2_1", the same pattern as the face1_1 loaded by InitImage.
	 */
	public void SetCPUFace(int enemy,int face) {
		Resources r = mActivity.getResources();
		String tmpfile = "face"+enemy+"_"+(face+1);
		int rid = r.getIdentifier(tmpfile, "drawable",mActivity.getPackageName());
		mFaceImage = ScaleBMP(BitmapFactory.decodeResource(mActivity.getResources(),rid));
	}
	/**
	 * Toggles button slot 2 between the fold image (open true) and the game-over image. The
	 * English decode replaces the Japanese one when lang is "en".
	 */
	public void ChangeFoldButton(boolean open) {
		Bitmap tmpImage;
		if(open==true) {
			tmpImage = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.fold_button1);
			if(mActivity.lang.equals("en"))
				tmpImage = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.fold_button_en);
			mButtonImage[2] = ScaleBMP(tmpImage);
		}
		else {
			tmpImage = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.gameover_button1);
			if(mActivity.lang.equals("en"))
				tmpImage = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.gameover_button_en);
			mButtonImage[2] = ScaleBMP(tmpImage);
		}
	}
	public void SetMainText(String str) {
		mainText = str;
	}
	/**
	 * pos must be 0 or 1, matching the two card rows.
	 */
	public void SetHandText(int pos,String str) {
		handText[pos] = str;
	}
	public void SetMoneyText(String str) {
		moneyText = str;
	}
	public void SetBetMoneyText(String str) {
		betMoneyText = str;
	}
	public void SetBetMoneyCPUText(String str) {
		betMoneyCPUText = str;
	}
	/**
	 * Picks at most one CPU line per call from the current gameState. It sets dispCPUTalkCount to
	 * 1 and marks the line as said so it won't repeat. A new line restarts the timer even if one
	 * is still showing.
	 */
	public void ChangeEnemyTalk() {
		//CPUの表情や台詞の処理

		if(dispCPUTalkCount > 0) {
			// Once started, the counter climbs by one per call. A line set to 1 is hidden 69 calls
			// later, when the counter hits 70.
			dispCPUTalkCount++;
			//一定時間でトークを消す
			if(dispCPUTalkCount == 70) {
				dispCPUTalkCount = 0;
				dispCPUTalkFlag = false;
			}
		}

		Random r = new Random();
		switch(mGameScreen.gameState) {
		// Greeting, said once when waitCount is exactly 20.
		case 0:
			if(mGameScreen.waitCount == 20) {
				if(CPUTalkKind[0] == false) {
					SetCPUTalkText(0);
					dispCPUTalkCount = 1;

					CPUTalkKind[0] = true;
				}
			}
			break;
		case 2:	//ハンドポイント計算終わり
			preCPUHand = mGameScreen.CPUHand;
			// saveBluffNum starts as the real hand value. With CPUStrong 2, nextInt(8)==2 gives a
			// 1-in-8 chance to replace it with a random value from 0 to 4, so a higher CPUStrong
			// bluffs less often.
			saveBluffNum = mGameScreen.CPUHand;
			//CPUStrongに応じてたまに違うことを言う（ブラフ）
			if(mGameScreen.CPUStrong > 0) {
				if(r.nextInt(mGameScreen.CPUStrong*4) == 2)
					saveBluffNum = r.nextInt(5);
			}

			//この系統の台詞は一度だけ
			if(CPUTalkKind[10] == true || CPUTalkKind[11] == true || CPUTalkKind[12] == true) {
				;	//何もせず
			}
			else if(saveBluffNum == 0) {
				mGameScreen.faceKind = 3;
				SetCPUTalkText(10);
				CPUTalkKind[10] = true;
				dispCPUTalkCount = 1;

				mGameScreen.bluffKind = 0;
			}
			else if(saveBluffNum >=1 && saveBluffNum <= 3) {
				SetCPUTalkText(11);
				CPUTalkKind[11] = true;
				dispCPUTalkCount = 1;

				mGameScreen.bluffKind = 1;
			}
			else if(saveBluffNum > 3) {
				mGameScreen.faceKind = 1;
				SetCPUTalkText(12);
				CPUTalkKind[12] = true;
				dispCPUTalkCount = 1;

				mGameScreen.bluffKind = 2;
			}

			break;

		case 3:	//賭け金に応じた台詞
			//強気（bluffKind 2）のときの台詞
			if(mGameScreen.bluffKind == 2) {
				if(mGameScreen.nowBetMoney > 3 && mGameScreen.nowBetMoney < 6 && CPUTalkKind[1] == false) {
					mGameScreen.faceKind = 1;
					SetCPUTalkText(1);
					dispCPUTalkCount = 1;
					CPUTalkKind[1] = true;
				}
				else if(mGameScreen.nowBetMoney > 8 && mGameScreen.nowBetMoney < 10 && CPUTalkKind[2] == false) {
					mGameScreen.faceKind = 1;
					SetCPUTalkText(2);
					dispCPUTalkCount = 1;
					CPUTalkKind[2] = true;
				}
				else if(mGameScreen.nowBetMoney > 14 && mGameScreen.nowBetMoney < 16 && CPUTalkKind[3] == false) {
					mGameScreen.faceKind = 1;
					SetCPUTalkText(3);
					dispCPUTalkCount = 1;
					CPUTalkKind[3] = true;
				}
			}
			//普通（bluffKind 1）のときの台詞
			else if(mGameScreen.bluffKind == 1) {
				if(mGameScreen.nowBetMoney > 3 && mGameScreen.nowBetMoney < 6 && CPUTalkKind[4] == false) {
					SetCPUTalkText(4);
					dispCPUTalkCount = 1;
					CPUTalkKind[4] = true;
				}
				else if(mGameScreen.nowBetMoney > 8 && mGameScreen.nowBetMoney < 10 && CPUTalkKind[5] == false) {
					SetCPUTalkText(5);
					dispCPUTalkCount = 1;
					CPUTalkKind[5] = true;
				}
				else if(mGameScreen.nowBetMoney > 14 && mGameScreen.nowBetMoney < 16 && CPUTalkKind[6] == false) {
					SetCPUTalkText(6);
					dispCPUTalkCount = 1;
					CPUTalkKind[6] = true;
				}
			}
			//弱気（bluffKind 0）のときの台詞
			else if(mGameScreen.bluffKind == 0) {
				if(mGameScreen.nowBetMoney > 3 && mGameScreen.nowBetMoney < 6 && CPUTalkKind[7] == false) {
					mGameScreen.faceKind = 3;
					SetCPUTalkText(7);
					dispCPUTalkCount = 1;
					CPUTalkKind[7] = true;
				}
				else if(mGameScreen.nowBetMoney > 8 && mGameScreen.nowBetMoney < 10 && CPUTalkKind[8] == false) {
					mGameScreen.faceKind = 3;
					SetCPUTalkText(8);
					dispCPUTalkCount = 1;
					CPUTalkKind[8] = true;
				}
				else if(mGameScreen.nowBetMoney > 14 && mGameScreen.nowBetMoney < 16 && CPUTalkKind[9] == false) {
					mGameScreen.faceKind = 3;
					SetCPUTalkText(9);
					dispCPUTalkCount = 1;
					CPUTalkKind[9] = true;
				}
			}
			break;

		case 9:	//勝敗決定後
			if(mGameScreen.waitCount == 19) {
				if(mGameScreen.gameResult == 1) {
					if(CPUTalkKind[18] == false) {
						SetCPUTalkText(18);
						CPUTalkKind[18] = true;
						dispCPUTalkCount = 1;
					}
				}
				else if(mGameScreen.gameResult == 2) {
					if(CPUTalkKind[19] == false) {
						SetCPUTalkText(19);
						CPUTalkKind[19] = true;
						dispCPUTalkCount = 1;
					}
				}
			}
			break;
		case 6:	//CPUの選択に応じた台詞
			if(mGameScreen.waitCount == 30) {
				if(mGameScreen.CPUChoice == 0 && CPUTalkKind[13] == false) {
					SetCPUTalkText(13);
					CPUTalkKind[13] = true;
					dispCPUTalkCount = 1;
				}
				else if(mGameScreen.CPUChoice == 1) {
					//上乗せ額が10以下で上限でなければ、額に応じた台詞
					if((mGameScreen.nowBetMoneyCPU - mGameScreen.firstBetMoneyCPU) <= 10 &&
							mGameScreen.nowBetMoneyCPU != mGameScreen.MAX_BET ||
							CPUTalkKind[16] == true) {
						if((mGameScreen.nowBetMoneyCPU - mGameScreen.firstBetMoneyCPU) < 4 && CPUTalkKind[14] == false) {
							SetCPUTalkText(14);
							CPUTalkKind[14] = true;
							dispCPUTalkCount = 1;
						}
						else if((mGameScreen.nowBetMoneyCPU - mGameScreen.firstBetMoneyCPU) < 11 && CPUTalkKind[15] == false) {
							SetCPUTalkText(15);
							CPUTalkKind[15] = true;
							dispCPUTalkCount = 1;
						}
					}
					else if(CPUTalkKind[16] == false) {
						SetCPUTalkText(16);
						CPUTalkKind[16] = true;
						dispCPUTalkCount = 1;
					}
				}
				else if(mGameScreen.CPUChoice == 2 && CPUTalkKind[17] == false) {
					SetCPUTalkText(17);
					CPUTalkKind[17] = true;
					dispCPUTalkCount = 1;
				}
			}
			break;
		case 7:	//カードチェンジ
			//一枚も交換しない場合
			if(mGameScreen.changeCardNum[0] == 0) {
				if(CPUTalkKind[20] == false) {
					SetCPUTalkText(20);
					CPUTalkKind[20] = true;
					dispCPUTalkCount = 1;
				}
			}
			//五枚全部交換した場合
			else if(mGameScreen.changeCardNum[0] == 5) {
				if(CPUTalkKind[21] == false) {
					mGameScreen.faceKind = 1;
					SetCPUTalkText(21);
					CPUTalkKind[21] = true;
					dispCPUTalkCount = 1;
				}
			}
			//四枚交換した場合
			else if(mGameScreen.changeCardNum[0] == 4) {
				if(CPUTalkKind[22] == false) {
					SetCPUTalkText(22);
					CPUTalkKind[22] = true;
					dispCPUTalkCount = 1;
				}
			}
			else {
				// Positive when CPUHand fell since state 2. For example, preCPUHand 3 and CPUHand
				// 1 give 2. A bluff may replace it with a random value from 0 to 3.
				saveBluffNum = preCPUHand - mGameScreen.CPUHand;
				//CPUStrongに応じてたまに違うことを言う（ブラフ）
				if(mGameScreen.CPUStrong > 0) {
					if(r.nextInt(mGameScreen.CPUStrong*4) == 2)
						saveBluffNum = r.nextInt(4);
				}

				// changeCardNum[1] of 0 gets its own line, 26, ahead of the comparison lines.
				if(mGameScreen.changeCardNum[1] == 0) {
					if(CPUTalkKind[26] == false) {
						mGameScreen.faceKind = 1;
						SetCPUTalkText(26);
						CPUTalkKind[26] = true;
						dispCPUTalkCount = 1;
					}
				}
				//以下、台詞はかぶらないようにする
				else if(CPUTalkKind[25] == false && CPUTalkKind[23] == false && CPUTalkKind[24] == false) {
					if(saveBluffNum == 0) {
						mGameScreen.faceKind = 2;
						SetCPUTalkText(23);
						CPUTalkKind[23] = true;
						dispCPUTalkCount = 1;
					}
					else if(saveBluffNum <= 2) {
						SetCPUTalkText(24);
						CPUTalkKind[24] = true;
						dispCPUTalkCount = 1;
					}
					else {
						mGameScreen.faceKind = 1;
						SetCPUTalkText(25);
						CPUTalkKind[25] = true;
						dispCPUTalkCount = 1;
					}
				}
			}
			break;

		}


		// The counter is 1 only when a line was chosen in this call, because the increment at the
		// top already moved any running timer to 2 or more.
		if(dispCPUTalkCount == 1)
			dispCPUTalkFlag = true;
	}


	/**
	 * Builds three 27-entry tables on each call and picks one by enemyKind 1 to 3. Any other
	 * enemyKind leaves the text empty. kind must be from 0 to 26, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void SetCPUTalkText(int kind) {
		String [] tmpText = new String [27];
		String [] tmpText2 = new String [27];
		String [] tmpText3 = new String [27];

		//enemyKind 1の台詞
		//ゲーム開始時
		tmpText[0] = "宜しくお願いします";
		//賭け金に応じた台詞
		tmpText[1] = "もっと賭けましょう";
		tmpText[2] = "まだまだ足りません";
		tmpText[3] = "良いでしょう";
		tmpText[4] = "もう少し賭けてみませんか？";
		tmpText[5] = "無難ですね";
		tmpText[6] = "後悔しませんか？";
		tmpText[7] = "もう充分です";
		tmpText[8] = "そろそろ始めましょう";
		tmpText[9] = "・・・";
		//ハンドポイント計算後
		tmpText[10] = "ついてない・・・";
		tmpText[11] = "悪くないわ";
		tmpText[12] = "負ける気がしません";
		//CPUの選択時
		tmpText[13] = "いざ勝負";
		tmpText[14] = "少しだけだけど";
		tmpText[15] = "賭け金を追加します";
		tmpText[16] = "絶対に負けないわ";
		tmpText[17] = "降ります";
		//勝敗決定後
		tmpText[18] = "次は負けない";
		tmpText[19] = "次も勝つわ";
		//カードチェンジ時
		tmpText[20] = "よほど自信があるのかしら";
		tmpText[21] = "運任せね";
		tmpText[22] = "ジョーカー頼りかしら";
		tmpText[23] = "もう・・・";
		tmpText[24] = "よしっ";
		tmpText[25] = "ふふっ";
		tmpText[26] = "完成された手です";

		//enemyKind 2の台詞
		tmpText2[0] = "お願いしますわ";
		tmpText2[1] = "もっと賭けて下さらない？";
		tmpText2[2] = "まだまだ賭けられるでしょう？";
		tmpText2[3] = "宜しいですわ";
		tmpText2[4] = "もっと賭けた方が楽しいですわ";
		tmpText2[5] = "宜しくてよ";
		tmpText2[6] = "後悔しても知りませんわ";
		tmpText2[7] = "賭けなくても宜しくてよ？";
		tmpText2[8] = "早く始めませんこと？";
		tmpText2[9] = "蛮勇ですわ・・・";
		tmpText2[10] = "ついてませんわ・・・";
		tmpText2[11] = "中々ですわ";
		tmpText2[12] = "この勝負は頂きましたわ";
		tmpText2[13] = "勝負ですわ！";
		tmpText2[14] = "このくらいなら賭けられるかしら？";
		tmpText2[15] = "勝負を盛り上げましょう";
		tmpText2[16] = "ついて来られるかしら";
		tmpText2[17] = "この勝負はおしまいよ";
		tmpText2[18] = "次は負けませんわ";
		tmpText2[19] = "もう負ける気がしませんわ";
		tmpText2[20] = "あら、交換しないなんて";
		tmpText2[21] = "運任せですわね";
		tmpText2[22] = "その一枚はジョーカーかしら？";
		tmpText2[23] = "上手く行きませんわ・・・";
		tmpText2[24] = "予想通りですわ";
		tmpText2[25] = "あらあら";
		tmpText2[26] = "変える必要がありませんわ";

		//enemyKind 3の台詞
		tmpText3[0] = "宜しく";
		tmpText3[1] = "賭け金が足らねぇ";
		tmpText3[2] = "もっと持っているだろう";
		tmpText3[3] = "良いだろう";
		tmpText3[4] = "もっと賭けてみろ";
		tmpText3[5] = "このくらいで良いな";
		tmpText3[6] = "後悔しても知らねぇぞ";
		tmpText3[7] = "おう・・・";
		tmpText3[8] = "早く始めようや";
		tmpText3[9] = "減らすなら今のうちだぞ";
		tmpText3[10] = "ついてねぇ";
		tmpText3[11] = "悪くないな";
		tmpText3[12] = "悪いがこの勝負、俺の勝ちだ";
		tmpText3[13] = "勝負といこう";
		tmpText3[14] = "はした金だ";
		tmpText3[15] = "もっと面白くしようや";
		tmpText3[16] = "どうだ、乗ってみるか？";
		tmpText3[17] = "やってらんねぇ！";
		tmpText3[18] = "早く次の勝負をしようや";
		tmpText3[19] = "いつでもかかってこい";
		tmpText3[20] = "自信があるらしいな";
		tmpText3[21] = "最後は運さ";
		tmpText3[22] = "そいつはジョーカーか？";
		tmpText3[23] = "しくったか・・・";
		tmpText3[24] = "そうだろう";
		tmpText3[25] = "はははっ！良いねぇ！";
		tmpText3[26] = "手を加える必要がないな！";


		int enemyType = mGameScreen.enemyKind;
		String tmpStr="";
		switch(enemyType) {
		case 1:
			tmpStr = tmpText[kind];
			break;
		case 2:
			tmpStr = tmpText2[kind];
			break;
		case 3:
			tmpStr = tmpText3[kind];
			break;
		}

		// When lang is "en", the English table replaces the Japanese pick, using the same kind and
		// enemyKind rules.
		if(mActivity.lang.equals("en"))
			tmpStr = GetCPUTalkEnglish(kind);

		CPUTalkText = tmpStr;

	}

	/**
	 * Mirrors SetCPUTalkText with English strings at the same indices. It returns "" when
	 * enemyKind is not 1, 2 or 3.
	 */
	private String GetCPUTalkEnglish(int kind) {
		String tmpStr="";

		//enemyKind 1
		String [] tmpText = new String [27];
		tmpText[0] = "Nice to meet you";
		tmpText[1] = "Let's bet more money";
		tmpText[2] = "Why don't you bet more money?";
		tmpText[3] = "It will be good.";
		tmpText[4] = "Do you bet medals a little more?";
		tmpText[5] = "It's safe, isn't it?";
		tmpText[6] = "Do you have any regrets?";
		tmpText[7] = "That’s enough!";
		tmpText[8] = "I'd like to get started.";
		tmpText[9] = "・・・";
		tmpText[10] = "I'm out of luck...";
		tmpText[11] = "Not that bad";
		tmpText[12] = "Not feel like you one will lose";
		tmpText[13] = "Come on, let's fight it out.";
		tmpText[14] = "Just a little bit...";
		tmpText[15] = "I'd like to bet.";
		tmpText[16] = "Never lose!";
		tmpText[17] = "I'm out.";
		tmpText[18] = "I will not lose next game.";
		tmpText[19] = "I will win next game too.";
		tmpText[20] = "Are you confident very much?";
		tmpText[21] = "Trusting to luck";
		tmpText[22] = "I rely on a joker";
		tmpText[23] = "It's disgusting";
		tmpText[24] = "Alright.";
		tmpText[25] = "He-he.";
		tmpText[26] = "Good hand.";

		//enemyKind 2
		String [] tmpText2 = new String [27];
		tmpText2[0] = "Good luck.";
		tmpText2[1] = "Why don't you more bet?";
		tmpText2[2] = "You can more bet your coin, don't you?";
		tmpText2[3] = "Okay.";
		tmpText2[4] = "I think the more you bet coin, the more you feel fun.";
		tmpText2[5] = "Okay";
		tmpText2[6] = "It's too late for regret.";
		tmpText2[7] = "You can choice that you don't bet.";
		tmpText2[8] = "Let's start.";
		tmpText2[9] = "You have a brute courage...";
		tmpText2[10] = "Fate is against me.";
		tmpText2[11] = "So-so.";
		tmpText2[12] = "This game is mine.";
		tmpText2[13] = "Go for it!";
		tmpText2[14] = "Well, so much for betting.";
		tmpText2[15] = "Let's warm up this game.";
		tmpText2[16] = "Can you keep up with me?";
		tmpText2[17] = "The game is up for me.";
		tmpText2[18] = "I will win next.";
		tmpText2[19] = "I won't think any more I lose.";
		tmpText2[20] = "Oh, that you don't exchange it.";
		tmpText2[21] = "It's luck of the draw, isn't it?";
		tmpText2[22] = "Is the one a joker?";
		tmpText2[23] = "I don't go well.";
		tmpText2[24] = "I could have told you that.";
		tmpText2[25] = "Oh dear.";
		tmpText2[26] = "I don't have to exchange it.";

		//enemyKind 3
		String [] tmpText3 = new String [27];
		tmpText3[0] = "Go easy on me.";
		tmpText3[1] = "The bet isn't enough.";
		tmpText3[2] = "You have Medal more, right?";
		tmpText3[3] = "Very well.";
		tmpText3[4] = "Bet more.";
		tmpText3[5] = "It might be good at this level.";
		tmpText3[6] = "You’ll be sorry later.";
		tmpText3[7] = "Oh...";
		tmpText3[8] = "Let’s get started right now.";
		tmpText3[9] = "It’s now or never.";
		tmpText3[10] = "I'm out of luck.";
		tmpText3[11] = "Not too bad.";
		tmpText3[12] = "This game is my win.";
		tmpText3[13] = "Go for Broke!";
		tmpText3[14] = "It's　pittance";
		tmpText3[15] = "I make it more interesting";
		tmpText3[16] = "Do you get on my bet?";
		tmpText3[17] = "I can't take it anymore.";
		tmpText3[18] = "We will do the next game early";
		tmpText3[19] = "Bring it on";
		tmpText3[20] = "You seem to be confident";
		tmpText3[21] = "It depends on luck finally.";
		tmpText3[22] = "You have a ?joker?";
		tmpText3[23] = "I've done it.";
		tmpText3[24] = "That's right";
		tmpText3[25] = "Hahaha! It's good!!";
		tmpText3[26] = "It is not necessary to add a hand";


		int enemyType = mGameScreen.enemyKind;
		switch(enemyType) {
		case 1:
			tmpStr = tmpText[kind];
			break;
		case 2:
			tmpStr = tmpText2[kind];
			break;
		case 3:
			tmpStr = tmpText3[kind];
			break;
		}
		return tmpStr;
	}

	/**
	 * Paints back to front, so later layers cover earlier ones: background, cards and card shine,
	 * the card back in the top-right, coins by depth, buttons, the CPU face, texts, the dialog,
	 * then the talk bar. A null canvas is ignored.
	 */
	public void draw(Canvas canvas) {
		if(canvas == null) return;

		canvas.save();
		canvas.translate(0,0);


		canvas.drawBitmap(mBodyImage, 0f, 0f, null);

		//光る画像用
		Paint paintCard = new Paint();
		Paint paintCoin = new Paint();
		Paint paintButton = new Paint();
		// Advances each shine counter once per draw. The card shine uses a fixed alpha of 120,
		// while the coin and button shines pulse through SetImageAlpha.
		for(int i=0;i<3;i++) {
			shineCount[i]++;
			if(i==SHINE_CARD)
				paintCard.setAlpha(120);
			else if(i==SHINE_COIN)
				paintCoin.setAlpha(SetImageAlpha(i));
			else if(i==SHINE_BUTTON)
				paintButton.setAlpha(SetImageAlpha(i));

			if(shineCount[i] > 60)
				shineCount[i] = 0;
		}

		for(int i=0;i<2;i++) {
			for(int j=0;j<5;j++) {
				// cardPosX marks a card's right edge. The card is drawn one card-back width to its
				// left, which assumes every card is as wide as mCardBack.
				if(mGameScreen.dispCardFlag[i][j] == true) {
					canvas.drawBitmap(mCardImage[i][j],
							mGameScreen.cardPosX[i][j]-mCardBack.getWidth(),
							mGameScreen.cardPosY[i][j], null);
					if(i==0 && mGameScreen.shineCardFlag[j]==true) {
						canvas.drawBitmap(mShineCardImage,
								mGameScreen.cardPosX[i][j]-mCardBack.getWidth(),
								mGameScreen.cardPosY[i][j], paintCard);
					}
				}
			}
		}
		//右上にカード裏を表示
		canvas.drawBitmap(mCardBack, mGameScreen.mScreenWidth-mCardBack.getWidth(), 0f, null);

		//コインは重なり順（coinPosZ）の小さい方から描く
		for(int j=0;j<2;j++) {
			for(int k=0;k<20;k++) {
				for(int i=0;i<20;i++) {
					if(mGameScreen.dispCoinFlag[j][i] == true && k==mGameScreen.coinPosZ[j][i]) {
						canvas.drawBitmap(mCoinImage,
								mGameScreen.coinPosX[j][i],
								mGameScreen.coinPosY[j][i], null);
						if(j==0 && mGameScreen.shineCoinFlag[i]==true) {
							canvas.drawBitmap(mShineCoinImage,
									mGameScreen.coinPosX[j][i],
									mGameScreen.coinPosY[j][i], paintCoin);
						}
					}
				}
			}
		}

		//各ボタンの処理
		for(int j=0;j<3;j++) {
			// Every visible button is drawn, but only button 0 gets the pulsing shine, gated by
			// dispShineButtonFlag.
			if(mGameScreen.dispButtonFlag[j] == true) {
				canvas.drawBitmap(mButtonImage[j],
						mGameScreen.buttonPosX[j], mGameScreen.buttonPosY[j], null);
				if(j==0 && mGameScreen.dispShineButtonFlag==true) {
					canvas.drawBitmap(mShineButtonImage,
							mGameScreen.buttonPosX[j], mGameScreen.buttonPosY[j], paintButton);
				}
			}
		}

		// The face is drawn only once loaded and when enemyKind is above 0.
		if(mFaceImage != null) {
			if(mGameScreen.enemyKind > 0) {
				canvas.drawBitmap(mFaceImage, 0,0, null);
			}
		}

		//テキスト表示位置
		DrawText(canvas);
		//ダイアログ表示
		if(mGameScreen.dispDialogFlag)
			DrawDialog(canvas);

		//CPUトーク表示
		if(dispCPUTalkFlag)
			DrawCPUText(canvas);



		canvas.restore();


	}
	/**
	 * The parameter is a shineCount index, not a count, and it shadows the field. Alpha rises 6
	 * per frame up to 180 at 30, then falls: 10 gives 60, 45 gives 90, and 61 gives -6, which is
	 * clamped to 0.
	 */
	public int SetImageAlpha(int shineCount) {
		float tmpA;

		tmpA = (float)(this.shineCount[shineCount]*6);
		if(this.shineCount[shineCount] > 30)
			tmpA = (float)(180-(this.shineCount[shineCount]-30)*6);
		if(tmpA < 0)
			tmpA = 0;
		return (int)tmpA;
	}
	/**
	 * SetDrawText centers on x, so every x here is a text center and every y is a baseline, scaled
	 * from base-layout coordinates.
	 */
	public void DrawText(Canvas canvas) {
		//テキスト表示位置
		float screenCenterX = mGameScreen.mScreenWidth/2;
		float dispLeftX;
		float baseHeight,tmpX,tmpY;
		float fontSize;

		baseHeight = mGameScreen.mScaleHeight*100;
		fontSize = 40*mGameScreen.mScaleWidth;

		//トークと重なるときは表示しない
		if(mGameScreen.dispMainTextFlag == true && dispCPUTalkFlag == false) {
			SetDrawText(mainText,screenCenterX,baseHeight,canvas,(int)fontSize);
		}

		//手札名表示
		tmpX = screenCenterX;
		fontSize = 40*mGameScreen.mScaleWidth;
		// Row 0's hand name sits at y 570 and row 1's at y 200, in base units.
		for(int j=0;j<2;j++) {
			if(j==0)
				tmpY = 570*mGameScreen.mScaleHeight;
			else
				tmpY = (570-370)*mGameScreen.mScaleHeight;
			if(mGameScreen.dispHandNameFlag[j] == true)
				SetDrawText(handText[j],tmpX,tmpY,canvas,(int)fontSize);
		}

		//お金のテキスト
		dispLeftX = mGameScreen.MY_COIN_POS_X+40*mGameScreen.mScaleWidth;
		// The money text is centered 40 base units right of the player's coin pile and 120 above
		// it.
		tmpY = mGameScreen.MY_COIN_POS_Y-120*mGameScreen.mScaleHeight;
		fontSize = 40*mGameScreen.mScaleWidth;
		SetDrawText(moneyText,dispLeftX,tmpY,canvas,(int)fontSize);

		//かけ金テキスト
		if(mGameScreen.nowBetMoney > 0) {
			dispLeftX = (855+(mGameScreen.COIN_SIZE_X/2.0f))*mGameScreen.mScaleWidth;
			SetDrawText(betMoneyText,dispLeftX,tmpY,canvas,(int)fontSize);
		}
		// Uses the current dispLeftX, so it lines up with the player's bet text when that is drawn
		// and with the money text otherwise; its y is 30 base units.
		if(mGameScreen.nowBetMoneyCPU > 0) {
			tmpY = 30*mGameScreen.mScaleHeight;
			SetDrawText(betMoneyCPUText,dispLeftX,tmpY,canvas,(int)fontSize);
		}
	}
	/**
	 * Draws str centered on x with y as the baseline. It first draws a black stroke at alpha 119
	 * with width fontSize/8 (5 for size 40) as an outline, then white fill on top. The width comes
	 * from the stroke paint: text 60 wide at x 300 starts at 270.
	 */
	public void SetDrawText(String str,float x,float y,Canvas canvas,int fontSize) {
		float screenCenterX = x;
		float dispLeftX;
		float baseHeight = y;
		float fontLen;
		//テキスト表示位置
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth((float)(fontSize)/8f);
		paint.setColor(Color.BLACK);
		paint.setAlpha(119);
		paint.setTextSize((float)fontSize);

		paint.setStyle(Paint.Style.STROKE);
		fontLen = paint.measureText(str);
		dispLeftX = screenCenterX-fontLen/2;

		canvas.drawText(str, dispLeftX, baseHeight, paint);
		//２重にする
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setColor(Color.WHITE);
		paint.setTextSize((float)fontSize);
		paint.setStyle(Paint.Style.FILL);
		//テキストなので濃く
		canvas.drawText(str, dispLeftX, baseHeight, paint);
	}
	/**
	 * The back is centered on dialogPosX[0] and dialogPosY[0] using a base size of 422x260, while
	 * the Yes and No buttons use their positions as top-left corners. All three strings are
	 * centered 10 base units left of screen center.
	 */
	public void DrawDialog(Canvas canvas) {
		//背景
		canvas.drawBitmap(mDialogBack, mGameScreen.dialogPosX[0]-mGameScreen.mScaleWidth*422/2,
				mGameScreen.dialogPosY[0]-mGameScreen.mScaleHeight*260/2, null);
		//ボタン
		canvas.drawBitmap(mDialogYes, mGameScreen.dialogPosX[1], mGameScreen.dialogPosY[1], null);
		canvas.drawBitmap(mDialogNo, mGameScreen.dialogPosX[2], mGameScreen.dialogPosY[2], null);
		//テキスト表示位置
		float dispLeftX = mGameScreen.mScreenWidth/2-10*mGameScreen.mScaleWidth;

		// The title sits two DIALOG_BUTTON_Y above mid-screen, the main line sits at mid-screen,
		// and the second line sits 30 base units below it.
		float baseHeight = mGameScreen.mScreenHeight/2-mGameScreen.DIALOG_BUTTON_Y*2;

		float fontSize = 30*mGameScreen.mScaleWidth;
		SetDrawText(dialogTitleText,dispLeftX,baseHeight,canvas,(int)fontSize);

		baseHeight = mGameScreen.mScreenHeight/2;
		fontSize = 30*mGameScreen.mScaleWidth;
		SetDrawText(dialogText,dispLeftX,baseHeight,canvas,(int)fontSize);
		baseHeight = mGameScreen.mScreenHeight/2+30*mGameScreen.mScaleHeight;
		SetDrawText(dialogText2,dispLeftX,baseHeight,canvas,(int)fontSize);

	}
	/**
	 * Places the talk bar just right of the face image, 50 base units from the top, and centers
	 * the text on it horizontally. The text baseline is 60 base units plus half the bar height,
	 * which is 10 base units below the bar's middle. mFaceImage must be loaded, because its width
	 * is read here.
	 */
	public void DrawCPUText(Canvas canvas) {
		canvas.drawBitmap(mTalkBarImage,mFaceImage.getWidth(),50*mGameScreen.mScaleHeight,null);

		float textX = mFaceImage.getWidth() + mTalkBarImage.getWidth()/2.0f;
		float textY = 60*mGameScreen.mScaleHeight + mTalkBarImage.getHeight()/2.0f;
		float fontSize = 32*mGameScreen.mScaleWidth;

		SetDrawText(CPUTalkText,textX,textY,canvas,(int)fontSize);
	}

	public void process() {

	}
}
