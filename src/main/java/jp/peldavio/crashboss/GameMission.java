/*
 * Runs the cooperative boss mission: idle, active, then showing the result. Only the host rolls a
 * new mission or counts the successes. Every state change is first written as a kind-90 command
 * into battle.gameCommand.cmdList, and the state fields change only when that command comes back
 * through doCmd. upDate is driven by battle.upDateCount and acts once per elapsed second. hitUnit
 * flags a player as successful when it touches the boss from the chosen side. drawCanvas shows the
 * mission window and timer. setInstance must run first, and initView must run before loadBitmap
 * and drawCanvas.
 */
package jp.peldavio.crashboss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETLabel;

//===========================================================
//ミッション担当
//===========================================================
class GameMission
{
	private BattleActivity activity;
	private GameBattle     battle;
	private DataUnit       boss;
	private ViewStage      viewStage;

	private TETBitmap iconBmp;
	private TETLabel  iconLabel;

	/**
	 * Update count at the last state change; every elapsed-second value is measured from it.
	 */
	private int   missionStartCont;		//開始時のupdateカウント
	private int   missionState;			//0:無し,1:発動中,2:結果表示中...
	private int   missionType;			//0:ダメージ連携、1:防御ダウン連携、2:フリーズ連携
	private int   missionDirection;		//0:上、1：右、2：下、3：左
	private TETLabel labelTime;
	private TETLabel labelMsg1;
	private TETLabel labelMsg2;
	private RectF  windowRect;
	/**
	 * Length of the current phase in seconds: 25 while active, and while showing the result either
	 * 4 or the length of the effect.
	 */
	private int    missionSec;			//発動している秒数
	private Paint  windowPaint;
	private boolean windowDrawFlag;
	private int    successUnit;			//成功ユニット人数
	/**
	 * Last elapsed second handled, so each second's logic runs only once even though upDate runs
	 * every tick.
	 */
	private int    elapsedSecSave;		//経過秒数保存

	/**
	 * Takes the boss, stage and battle from the activity, so it must be called before any other
	 * method.
	 */
	void setInstance(Context ct)
	{
		activity=(BattleActivity)ct;
		boss=activity.boss;
		viewStage=(ViewStage)activity.viewStage;
		battle=(GameBattle)activity.battle;
	}

	//====それぞれのミッション成功時==========================
	//ダメージ成功
	private void doDmg(int suc_unit)
	{
		if(suc_unit > 0){
			boss.setMotionDmg();
			activity.sound.playSE(20, 1);
			viewStage.effect.setEffExplosion(boss);
			viewStage.screenFlashFront(10, Color.RED, 200);
			if(activity.isHost()==true)battle.setDmgHpRate(boss, boss,dmgRate(suc_unit));
		}
	}
	//防御ダウン成功
	private void doDefDown(int suc_unit)
	{
		if(suc_unit > 0){
			boss.setMotionDmg();
			// The lowered defence lasts 5 seconds plus 3 for each successful unit, e.g. 2 units
			// give 11 seconds; doCmdState0 restores defaultDef when the time runs out.
			missionSec=5+suc_unit * 3;
			boss.def=boss.defaultDef / 6;
			activity.viewGamePad.upDateStatusArea();
			activity.sound.playSE(17, 1);
			viewStage.effect.setEffDown(boss);
			viewStage.screenFlashFront(10, Color.BLUE, 200);
		}
	}
	//フリーズ成功
	private void doFreeze(int suc_unit)
	{
		if(suc_unit > 0){
			// The freeze lasts 7 seconds plus 3 for each successful unit, e.g. 3 units give 16
			// seconds.
			missionSec=7 + suc_unit * 3;
			activity.sound.playSE(18, 1);
			viewStage.effect.setEffStop(boss);
			viewStage.screenFlashFront(10, Color.YELLOW, 200);
			if(activity.isHost()==true)boss.stFreeze=1;	//フリーズモーション発動
		}
	}

//ユニット接触処理
void hitUnit(DataUnit player_unit,DataUnit boss_unit)
{
	if(missionState==1){
		if(boss_unit.isBoss==true && player_unit.isPlayer()==true){
			float sx=boss_unit.getBaseCenterX();
			float sy=boss_unit.getBaseCenterY();
			float dx=player_unit.getBaseCenterX()-sx;
			float dy=player_unit.getBaseCenterY()-sy;

			//ボスから見たプレイヤーの角度から方向0-3を求める
	        int deg = (int)(180* Math.atan2(dy, dx) / (double)Math.PI);	//角度を求める
	        int direction = -1;
	        // Angles exactly on ±45 or ±135 fall into no range and stay -1, so a touch along those
	        // diagonals never counts.
	        if     ( deg >  -135 && deg <  -45 )direction=0;		//上
	        else if( deg >  -45  && deg <  45  )direction=1;		//右
	        else if( deg >  45   && deg <  135 )direction=2;		//下
	        else if( deg >  135  || deg <  -135)direction=3;		//左
	        else direction=-1;

	        if(missionDirection==direction){
	        	player_unit.missionSuccess=1;
	        }
		}
	}
}


	//===ミッションコマンド発行=====================
	//===通常状態へ戻す
	private void setCmdState0(int stCont)
	{
		setCmd(0 , 0	, 0				, stCont    );
	}
	private void doCmdState0(int stCont)
	{
		boolean host=activity.isHost();

		// Each device clears only its own unit, and the host also clears the CPU units.
		for(DataUnit item:activity.playerData){		//成功フラグリセット
			if(item.isMy==true || (host==true && item.isCpu==true)){
				item.missionSuccess = 0;
			}
		}
		// Leaving a mission undoes its effects: the freeze is cleared and the defence goes back to
		// defaultDef.
		if(host==true)boss.stFreeze=0;
		boss.def=boss.defaultDef;
		activity.viewGamePad.upDateStatusArea();
		missionState=0;
		missionStartCont=stCont;
	}
	//===ミッション発動
	private void setCmdState1(int type, int direction, int stCont)
	{
		setCmd(1, type, direction, stCont);
	}
	private void doCmdState1(int type, int direction, int stCont)
	{
		missionState=1;
		missionType=type;
		missionDirection=direction;
		missionStartCont=stCont;
		missionSec=25;											//ミッション発生中の時間
		changeView();
	}

	//===ミッション結果通知
	private void setCmdState2(int type,int suc_unit, int stCont)
	{
		setCmd(2 , type 	, suc_unit , stCont    );
	}
	private void doCmdState2(int type, int suc_unit, int stCont)
	{
		missionState   = 2;
		missionType    = type;
		successUnit	   = suc_unit;
		missionStartCont=stCont;
		// The result phase lasts 4 seconds unless doDefDown or doFreeze lengthens it; damage and
		// failure keep 4.
		missionSec=4;						//表示後4秒で通常状態に戻る
		switch(type){						//ミッションの効果
		case 0:		//ダメージ
			doDmg(suc_unit);
			break;
		case 1:		//防御降下
			doDefDown(suc_unit);
			break;
		case 2:		//フリーズ
			doFreeze(suc_unit);
			break;
		}
		changeView();
	}
	private void setCmd( int state, int type, int direction, int stCont)
	{
		TETDataCmd cmd=new TETDataCmd();
		cmd.kind     = 90;
		// Packs three values into one int as decimal digits, e.g. state 1, type 2, direction 3
		// gives 321; state and type must each stay below 10.
		cmd.userIdx  = state + type*10 + direction*100;
		cmd.targetIdx= stCont;
		// Inserted at the front of the list, ahead of any commands already queued.
		battle.gameCommand.cmdList.add(0,cmd);
	}

	void doCmd(TETDataCmd cmd)
	{
		int state    = cmd.userIdx % 10;
		int type     = (cmd.userIdx % 100) / 10;
		// For state 2 this hundreds slot holds the success count rather than a direction, which is
		// why doCmdState2 receives it as suc_unit.
		int direction= cmd.userIdx / 100;
		int stCont   = cmd.targetIdx;

		switch(state){
		case 0:	//通常状態へ戻す
			doCmdState0(stCont);
			break;
		case 1:	//ミッション発動開始
			doCmdState1(type, direction, stCont);
			break;
		case 2:
			doCmdState2(type, direction, stCont);
			break;
		}
	}


	//======更新処理====================
	void upDate()
	{
		// When the boss dies, any running mission is sent back to the idle state and no new one is
		// rolled.
		if(boss.isDeath()==true){
			if(missionState != 0)
				setCmdState0((int)battle.upDateCount);
			return;
		}

		//カウントチェック
		int elapsedSec=(int)((battle.upDateCount - missionStartCont)/ 24);
		if( elapsedSecSave == elapsedSec )return;
		elapsedSecSave = elapsedSec;

		switch(missionState){
		case 0:			//通常状態
			upDateState0(elapsedSec);
			break;
		case 1:			//ミッション発動中...
			upDateState1(elapsedSec);
			break;
		case 2:			//ミッション成功失敗結果表示中
			upDateState2(elapsedSec);
			break;
		}
	}

	//===通常状態中===
	private void upDateState0(int elapsedSec)
	{
		// The host starts rolling after 7 idle seconds and then only on multiples of 3, so 9, 12,
		// 15 and so on, each with a 1 in 6 chance.
		if(activity.isHost()==true && elapsedSec >= 7){
			if( (elapsedSec % 3) != 0)return;	//n秒ごとに判定

			Random rnd=new Random();
			if( rnd.nextInt(6)!=0)return;		//抽選に外れた

			//ミッション発動!
			setCmdState1(rnd.nextInt(3),rnd.nextInt(4),(int)battle.upDateCount);
		}
	}

	//===ミッション発動中...===============================
	private void upDateState1(int elapsedSec)
	{
		//時間チェック
		if(elapsedSec<missionSec){					//発動時間中
			labelTime.setText(timeTextGet(elapsedSec));
		}
		else{
			// Once time runs out the window hides on every device, but only the host counts the
			// flags and issues the result.
			windowDrawFlag=false;
			if(activity.isHost()==true){
				//ホストが成功ユニットをまとめて送信する
				int suc_unit=0;
				for(DataUnit item:activity.playerData){
					if(item.missionSuccess==1){
						++suc_unit;
					}
				}
				setCmdState2(missionType, suc_unit,(int)battle.upDateCount);
			}
		}
	}

	//===結果表示中...=====================================
	private void upDateState2(int elapsedSec)
	{
		//ウィンドウ消去
		if(windowDrawFlag==true && elapsedSec >= 4)windowDrawFlag=false;
		//時間チェック
		if(elapsedSec<missionSec){					//発動時間中
			labelTime.setText(timeTextGet(elapsedSec));
		}
		else{
			if(activity.isHost()==true){
				setCmdState0((int)battle.upDateCount);	//通常状態へ戻す
			}
		}
	}

	//===描画===================
	void drawCanvas(Canvas canvas)
	{
		// Nothing is drawn while idle; after the window hides only the timer text stays.
		if(missionState==0)return;

		if(windowDrawFlag==true){
			canvas.drawRoundRect(windowRect,20,20,windowPaint);
			iconBmp.drawCanvas(canvas);
			iconLabel.drawCanvas(canvas);
			labelMsg1.drawCanvas(canvas);
			labelMsg2.drawCanvas(canvas);
		}
		labelTime.drawCanvas(canvas);
	}

	//==== View初期化========================================
	void initView()
	{
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(120,255,255,255));
		windowPaint=paint;
		RectF rectf=new RectF();
		rectf.set(290,320,1150,510);
		windowRect = rectf;

		TETBitmap tetBmp=new TETBitmap();
		tetBmp.setSize(130,130);
		tetBmp.setPos(340, 350);
		iconBmp=tetBmp;

		TETLabel label=new TETLabel();
		label.paint      = TETLabel.createPaint(30, Color.WHITE);	//タイトル
		label.paintStroke= TETLabel.createPaintStroke(30, Color.BLACK, 7);
		label.alignment=1;
		label.setPos(405, 425);
		iconLabel=label;

		label=new TETLabel();
		label.paint      = TETLabel.createPaint(45, Color.WHITE);	//メッセージ
		label.paintStroke= TETLabel.createPaintStroke(45, Color.BLACK, 8);
		label.alignment=0;
		label.setPos(550, 380);
		labelMsg1=label;

		label=new TETLabel();
		label.paint      = TETLabel.createPaint(45, Color.WHITE);	//メッセージ２
		label.paintStroke= TETLabel.createPaintStroke(45, Color.BLACK, 8);
		label.alignment=0;
		label.setPos(550, 450);
		labelMsg2=label;

		label=new TETLabel();
		label.paint      = TETLabel.createPaint(34, Color.WHITE);	//時間
		label.paintStroke= TETLabel.createPaintStroke(34, Color.BLACK, 7);
		label.alignment=1;
		label.setPos(720, 289);
		labelTime=label;
	}

	//===画像ロード===================
	public void loadBitmap()
	{
		final int FILE_NUM = 3;
		// Loads three mission images, one icon per mission type, selected later by
		// setBmpIdx(missionType); iconBmp must already exist from initView.
		Bitmap[] bmps= viewStage.loadArrBitmap("mission" , FILE_NUM );
		iconBmp.setBitmap(bmps);
	}

	//==表示内容再セット===========
	private void changeView()
	{
		iconBmp.setBmpIdx(missionType);
		iconLabel.setText(iconTextGet(missionType));
		labelMsg1.setText(msg1Get());
		labelMsg2.setText(msg2Get());
		labelTime.setText("");
		windowDrawFlag=true;

		//弱点を開示する
		if(missionState==1)boss.weakShow(missionType,missionDirection);
		else               boss.weakHidden();
	}

	//===1行目文字列を求める
	private String msg1Get()
	{
		String rtnStr;

		switch(missionState){
		case 1:			//ミッション発動中...
			rtnStr="弱点を狙え！";
			break;
		case 2:			//ミッション成功失敗結果表示中
			if(successUnit==0){
				rtnStr="ミッション失敗...";
			}
			else{
				rtnStr=successUnit + "人 成功！";
			}
			break;
		default:
			rtnStr="";
			break;
		}
		return rtnStr;
	}

	//===2行目文字列を求める
	private String msg2Get()
	{
		String rtnStr;

		if(missionState==2 && successUnit==0){
			return "";
		}

		switch(missionType){
		case 0:		//ダメージ
			if(missionState==1)rtnStr="成功でボスに大ダメージ";
			else {
				// The damage shown is the same rate doDmg applies, e.g. 3 units give 0.21, so a
				// maxHp of 10000 shows 2100.
				int hp=(int)(dmgRate(successUnit) * boss.maxHp);
				rtnStr="ボスに" + hp + "ダメージ！";
			}
			break;
		case 1:		//防御降下
			if(missionState==1)rtnStr="成功でボスの防御力ダウン";
			else               rtnStr="ボスの防御力が下がった！";
			break;
		case 2:		//フリーズ
			if(missionState==1)rtnStr="成功でボスがフリーズ";
			else               rtnStr="ボスがフリーズした！";
			break;
		default:
			rtnStr="";
			break;
		}
		return rtnStr;
	}

	//===時間テキストを求める
	private String timeTextGet(int elapsedSec)
	{
		String stRtn="";

		//結果表示中で残り時間の無いものはスキップ
		if(missionState==2 && (successUnit==0 || missionType==0)){
			return stRtn;
		}

		int remain_sec=missionSec - elapsedSec;
		switch(missionState){
		case 1:			//ミッション発動中...
			stRtn="ミッション発生中！残り " + remain_sec + "秒";
			break;
		case 2:			//ミッション成功失敗結果表示中
			switch(missionType){
			case 1:		//防御ダウン
				stRtn="ボスの防御ダウン中！残り " + remain_sec + "秒";
				break;
			case 2:		//フリーズ
				stRtn="ボスがフリーズ中！残り " + remain_sec + "秒";
				break;
			default:
				stRtn="";
				break;
			}
			break;
		default:
			stRtn="";
		}
		return stRtn;
	}

	//====ダメージ率を求める================================
	private float dmgRate(int suc_unit)
	{
	    final float rate=(float)0.06;
	    final float add=(float)0.05;

	    // Damage is 6% of max HP plus 5% per successful unit, e.g. 0.06 + 0.05 × 2 = 0.16 for two
	    // units.
	    return rate + (add * (float)suc_unit);
	}

	private String iconTextGet(int type)
	{
		String stRtn;

		switch(type){
		case 0:		//ダメージ
			stRtn="ダメージ連携";
			break;
		case 1:		//防御ダウン
			stRtn="防御ダウン連携";
			break;
		case 2:		//フリーズ
			stRtn="フリーズ連携";
			break;
		default:
			stRtn="";
			break;
		}
		return stRtn;
	}

}
