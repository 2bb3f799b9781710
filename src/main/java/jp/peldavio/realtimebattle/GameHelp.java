/*
 * Builds and draws the battle screen's help text, win-point banner, remaining-heal counter, result
 * sub-message and connecting marks for a BattleView. Setters fill the labels, choosing Japanese
 * strings when the activity's lang equals "ja" and English otherwise, and draw renders them on
 * every frame. The red help message and the win banner are timed by frame counters: setRedHelpText
 * and showFirsetWinPoint load a count that draw decrements. setWinPointHelp must run before the
 * banner is shown, because draw reads the digit images it builds. Images are decoded once in the
 * constructor and freed through release.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

//コマンド・ヘルプの表示クラス
public class GameHelp {
	private static final int WIN_TOP = 290;
	private static final int HELP_TOP = 990;
	private static final int HELP2_TOP = 1175;
	/**
	 * Number of draw calls during which the red message replaces the normal help label.
	 */
	private static final int RED_HELP_COUNT = 90;
	private LibText mHelpLable;		//ヘルプラベル
	private LibText mWinPointLabel;		//勝利したら何ポイント
	private LibText redLabel;		//赤色ヘルプラベル
	private LibText mCanHealLabel;	//回復可能回数
	private LibFrameText mSubResultLabel;	//結果の画面隅の文章

	private BattleView mView;
	/**
	 * Frames left for the win banner; draw counts it down and fades the banner during the last 30.
	 */
	private int mWinImgCount;


	private LibImg mWinBackImg;
	private LibImg mConnectImg;
	private LibImg mConnectImg2;
	private LibImg mWinMsgImg;
	private LibImg mWinPointImg;
	private LibImg[] mWinNumImg;
	private LibImg mWinLeft;
	private LibImg mWinRight;
	private LibImg mWinStrong;
	
	private int redHelpCount;
	
	public GameHelp(BattleView view) {
		mView = view;
		
		mHelpLable = new LibText(24, view);
		// Gives the help label text before the first draw; it relies on mView being assigned
		// above, since setHelpText reads the activity's language.
		setHelpText(0);
		
		mWinPointLabel = new LibText(22, view);
		redLabel = new LibText(24, view);
		redLabel.paint.setColor(Color.rgb(255, 0, 0));
		
		mCanHealLabel = new LibText(22, view);
		setCanHealText(3);
		
		//結果の画面隅のテキスト
		mSubResultLabel  = new LibFrameText(50, view);
		// Stroke width follows the view's scaleSmall, so the outline keeps its proportion on other
		// screen sizes.
		mSubResultLabel.paintStroke.setStrokeWidth(mView.scaleSmall * 5.0F);
		
		
		loadImg(view);
	}
	
	//HELPテキストを設定（コマンド選択中＋行動中）
	public void setHelpText(int common) {
		String help;
		if("ja".equals(mView.activity.lang)){
			help = "行動力が溜まったらコマンドを選択出来ます";
		}else{
			help = "You can perform your action when your turn gauge is full.";
		}
		
		mHelpLable.setCenterText(help, 420, HELP_TOP);
	}
	
	/**
	 * Set by setWinPointHelp and never cleared here; they decide which extra decorations draw adds
	 * to the win banner.
	 */
	boolean strong,veryStrong;
	public void setRedHelpText(String help){
		redHelpCount   = RED_HELP_COUNT;
		redLabel.setCenterText(help, 420, HELP_TOP);
	}
	
	
	public void setWinPointHelp(int point){
		// Worked example: 10 points sets strong only, while 12 or more sets both flags.
		if(point >= 9) strong = true;
		if(point >= 12) veryStrong = true;
		
		String help;
		if("ja".equals(mView.activity.lang)){
			help = "この相手に勝利すれば"+point+"点！";
		}else{
			help = "if you win, you'll get "+point+"points！";
		}
		mWinPointLabel.setLeftCenterText(help, 15, HELP2_TOP);
		
		
		
		//勝利ポイント数値の表示生成
		Resources res = mView.resources;
        // Digit images are built right to left: index 0 is the last digit at x 542, and each
        // higher index moves 38 px left. For 12, "s2" goes at x 542 and "s1" at x 504, so the
        // number grows leftward from a fixed right edge.
        String check = String.valueOf(point);
        
        int num =check.length();
        //桁数はポイント数によってかわる
        mWinNumImg = new LibImg[num];
        for(int p=0;p<num;p++){
        	int digitEnd = num - p;
	        Bitmap bitmap = BitmapFactory.decodeResource(res, 
	        		res.getIdentifier("s"+Integer.parseInt(check.substring(digitEnd-1, digitEnd)), "drawable", 
	        		mView.activity.getPackageName()));
	        mWinNumImg[p] = new LibImg(bitmap, 40, 48, mView);		//ウィンドウに表示するポイント数値の生成
	        mWinNumImg[p].setPos(542-p*38, 336);
        }
        
       
	}
	
	
	//回復可能回数表示
	public void setCanHealText(int nowCount){
		String help;
		
		if("ja".equals(mView.activity.lang)){
			help = "あと "+ nowCount + "回";
		}else{
			help = "last " + nowCount + "times";
		}
		mCanHealLabel.setCenterText(help, 585, 1145);
	}
	
	//勝ち表示
	public void showFirsetWinPoint(){
		// Starts the banner for 90 draw calls; draw uses this counter alone to decide whether to
		// show it.
		mWinImgCount = 90;
	}
	
	
	//SE
	public void setResult(int flag){
		// Both language branches choose the same effect: 7 when flag is 1, otherwise 8.
		int se=8;
		
		if("ja".equals(mView.activity.lang)){
			if(flag != 1) se=8;
			else se=7;
		}else{
			if(flag != 1) se=8;
			else se=7;
		}
		
		mView.activity.playSE(se);
		mView.activity.playSE(se);	//二重再生
		
		
		// A time-up message takes precedence over a connection error; when neither applies, the
		// sub-result label keeps its previous text.
		if(mView.unit.timeUpFlag){
			//タイムアップ
			if("ja".equals(mView.activity.lang)){
				mSubResultLabel.setCenterText("タイムアップ", 420, WIN_TOP+190);
			}else{
				mSubResultLabel.setCenterText("Time Up", 420, WIN_TOP+190);
			}
		}else if(mView.connectError){
			//通信エラーが起きている場合
			if(mView.unit.firstBattleActFlag){
				// With firstBattleActFlag set, connectErrorState 0 selects the
				// opponent-disconnected text and any other value the could-not-communicate text.
				if(mView.connectErrorState == 0){
					mSubResultLabel.setCenterText("相手が通信を切断した為", 420, WIN_TOP+190);
				}else{
					mSubResultLabel.setCenterText("通信が出来なかった為", 420, WIN_TOP+190);
				}
				
				
			}else{
				mSubResultLabel.setCenterText("相手との通信が切れました", 420, WIN_TOP+190);
			}
			
			// For any language other than Japanese, this replaces whichever Japanese error text
			// was just set.
			if(!"ja".equals(mView.activity.lang)){
				mSubResultLabel.setCenterText("connect error", 420, WIN_TOP+190);
			}
		}
	}
	
	public void setResultNG(){
		
		if("ja".equals(mView.activity.lang)){
			
			mSubResultLabel.setCenterText("結果の送信に失敗しました", 420, WIN_TOP+190);
		}else{
			mSubResultLabel.setCenterText("connect error", 420, WIN_TOP+190);
		}
	}
	
	//描画
	public void draw(Canvas canvas){
		
		//赤いヘルプメッセージがあるなら、置き換える
		if(redHelpCount > 0){
			// The decrement comes before drawing, so a count of 90 shows the red text for exactly
			// 90 frames before the normal help returns.
			redHelpCount--;
			redLabel.draw(canvas);
		}else{
			mHelpLable.draw(canvas);
		}
		
		
		mWinPointLabel.draw(canvas);
		mCanHealLabel.draw(canvas);
		
		
		//勝利時ポイント表示
		if(mWinImgCount > 0){
			mWinImgCount--;
			//残り30未満ならフェードアウト
			if(mWinImgCount < 30){
				// Alpha is read from the background image alone and copied to every part, so all
				// parts fade together. It drops by 10 per frame and is clamped at 0; from 255 it
				// reaches 0 after 26 frames, inside the 30-frame window.
				int alpha = mWinBackImg.paint.getAlpha();
				if(alpha > 0)
				{
					alpha = alpha - 10;
					if(alpha < 0){ alpha = 0;}
					mWinBackImg.paint.setAlpha(alpha);
					mWinMsgImg.paint.setAlpha(alpha);
					mWinPointImg.paint.setAlpha(alpha);
					
					for(int p=0;p<mWinNumImg.length;p++){
						mWinNumImg[p].paint.setAlpha(alpha);
					}
					
					mWinLeft.paint.setAlpha(alpha);
					mWinRight.paint.setAlpha(alpha);
					mWinStrong.paint.setAlpha(alpha);
				}
				
			}
			
			mWinBackImg.draw(canvas);
			mWinMsgImg.draw(canvas);
			mWinPointImg.draw(canvas);
			
			for(int p=0;p<mWinNumImg.length;p++){
				mWinNumImg[p].draw(canvas);
			}
			
			if(strong){
				// The side ornaments animate using the view's animeNum2 as the frame index, while
				// the bonus image draws both of its frames, back and text, on top of each other.
				mWinLeft.draw(mView.animeNum2, canvas);
				mWinRight.draw(mView.animeNum2, canvas);
			}
			if(veryStrong){
				mWinStrong.draw(0, canvas);
				mWinStrong.draw(1, canvas);
			}
			
		}
	}
	
	//通信中マーク描画
	public void drawConnect(Canvas canvas){
		// The frame index comes from the view's shared animation counter, so this class keeps no
		// animation state of its own.
		mConnectImg.draw(mView.animeNum4, canvas);
	}
	public void drawConnect2(Canvas canvas){
		mConnectImg2.draw(mView.animeNum12, canvas);
	}
	
	
	
	//画像読み込み
	private void loadImg(BattleView mView){
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		String lang = mView.activity.lang;
		
		Bitmap bitmap = BitmapFactory.decodeResource(res, activity.getId("point_back", "drawable"));
        mWinBackImg = new LibImg(bitmap, 760, 120, mView);
		mWinBackImg.setPos(40, 300);
		
		if("ja".equals(lang)){
			bitmap =  BitmapFactory.decodeResource(res, activity.getId("point_text0", "drawable"));
		}else{
			bitmap =  BitmapFactory.decodeResource(res, activity.getId("point_text0_en", "drawable"));
		}
		
        mWinMsgImg = new LibImg(bitmap , 293, 30, mView);
		mWinMsgImg.setPos(164, 345);
		
		if("ja".equals(lang)){
			bitmap = BitmapFactory.decodeResource(res, activity.getId("point_text1", "drawable"));
			mWinPointImg = new LibImg(bitmap , 52, 30, mView);
		}else{
			bitmap = BitmapFactory.decodeResource(res, activity.getId("point_text1_en", "drawable"));
			// The English point caption is wider than the Japanese one, but both share the same
			// position.
			mWinPointImg = new LibImg(bitmap , 108, 30, mView);
		}
		mWinPointImg.setPos(591, 345);
		
		Bitmap[] bBmp = {BitmapFactory.decodeResource(res, activity.getId("f1", "drawable")),
				BitmapFactory.decodeResource(res, activity.getId("f2", "drawable"))};
        mWinLeft = new LibImg(bBmp, 150, 120, mView);
		mWinLeft.setPos(2, 220);
		
		bBmp = new Bitmap[]{BitmapFactory.decodeResource(res, activity.getId("f3", "drawable")),
				BitmapFactory.decodeResource(res, activity.getId("f4", "drawable"))};
        mWinRight = new LibImg(bBmp, 150, 120, mView);
		mWinRight.setPos(688, 220);
		
		bBmp = new Bitmap[]{BitmapFactory.decodeResource(res, activity.getId("bonus_back", "drawable")),
				BitmapFactory.decodeResource(res, activity.getId("bonus_text", "drawable"))};
        mWinStrong = new LibImg(bBmp, 250, 121, mView);
		mWinStrong.setPos(140, 230);
		
		
		
		//マーク
		bBmp = new Bitmap[4];
        // Loads connecting0 to connecting3 as the four frames of the connecting mark; the loop
        // below loads twelve frames the same way.
        for(int p=0;p<4;p++){
	        bitmap = BitmapFactory.decodeResource(res, 
	        		res.getIdentifier("connecting"+p, "drawable", 
	        		mView.activity.getPackageName()));
	        bBmp[p] = bitmap;
        }
        mConnectImg = new LibImg(bBmp, 450, 72, mView);
        mConnectImg.setPos(40, 1250);
        
      //マーク
        Bitmap[] b = new Bitmap[12];
        for(int p=0;p<12;p++){
	        bitmap = BitmapFactory.decodeResource(res, 
	        		res.getIdentifier("guruguru"+p, "drawable", 
	        		mView.activity.getPackageName()));
	        b[p] = bitmap;
        }
        

        mConnectImg2 = new LibImg(b, 170, 170, mView);
        mConnectImg2.setPos(335, 610);
	}
	
	//解放
	public void release(){
		if(mWinBackImg != null){
			mWinBackImg.release();
			mWinBackImg = null;
		}
		if(mWinMsgImg != null){
			mWinMsgImg.release();
		}
		if(mWinPointImg != null){
			mWinPointImg.release();
		}
		if(mWinLeft != null){
			mWinLeft.release();
		}
		if(mWinRight != null){
			mWinRight.release();
		}
		if(mWinStrong != null){
			mWinStrong.release();
		}
		if(mConnectImg != null){
			mConnectImg.release();
		}
		if(mConnectImg2 != null){
			mConnectImg2.release();
		}
		// mWinNumImg stays null until setWinPointHelp runs, so it is checked before its elements
		// are released.
		if(mWinNumImg != null){
			for(int p=0;p<mWinNumImg.length;p++){
				mWinNumImg[p].release();
			}
		}
	}
}
