/*
 * Shows the detail panel for one enemy: a sprite that turns when flicked, three status bars,
 * battle counts, and a box that switches between attack names split into two columns and a wrapped
 * description. The constructor builds every label and paint once through initData. setEnemyData
 * must run before draw, because draw reads the stored enemy and the category rectangles that
 * setEnemyData creates. touchMove and touchUp share mDirectionChangeFlag, so a flick that turns
 * the sprite does not also count as a tap. Closing clears MainView.enemyViewFlag, and release
 * frees the bar bitmap that all three bars share.
 */
package jp.peldavio.enemybook;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds layout and input state between calls, so one instance can be refilled by setEnemyData for
 * each enemy it shows.
 */
public class EnemyView {

	/**
	 * Fixed 380x380 square centred on x=400; the sprite's source rect is scaled into it.
	 */
	private RectF mDst;
	/**
	 * Set when a drag turns the sprite; it blocks further turns until touchUp clears it, and makes
	 * that touchUp skip the tap motion.
	 */
	private boolean mDirectionChangeFlag;
	/**
	 * Facing from touchMove: left drag 1, right 3, up 2, down 0; endEnemyView resets it to 0.
	 */
	private int mDirection;
	/**
	 * Frames left of the tap motion; touchUp sets 20 and each draw call takes one away.
	 */
	private int mMotionCount;

	private MainView mView;
	private DataEnemy enemy;
	/**
	 * Painted first by draw; touchUp uses its rect as the panel bounds, and a touch wholly outside
	 * it closes the view.
	 */
	DataImg backImg;
	private DataLabel mEnemyNumLabel;
	private DataLabel mNameLabel;
	private List<DataImg> mStatusBarImgList;
	private Bitmap mBarImg;
	private List<DataLabel> mStatusBarLabelList;
	private List<String> mStatusNameList;

	private DataLabel mTipsLabel;
	private DataLabel mCloseLabel;
	private RectF mCloseBtnRect;

	private DataLabel mMaxDifficultyLabel;
	private DataLabel mBattleLabel;
	private DataLabel mKillDifficultyLabel;
	private DataLabel mKillLabel;

	/**
	 * Picks which lower box draw shows; it flips between the two constants below and is not reset
	 * on close.
	 */
	private int mState;

	private RectF mStateBtnRect;
	private Paint mStateBtnPaint;
	private Paint mStateBtnPaintStroke;
	private DataLabel mStateBtnLabel;

	private RectF mCategoryLeftRect;
	private RectF mCategoryLeftRect2;
	private DataLabel mCategoryLeftLabel;
	private Paint mCategoryLeftPaint;
	private List<DataLabel> mAtkNameLeftLabelList;

	private RectF mCategoryRightRect;
	private RectF mCategoryRightRect2;
	private DataLabel mCategoryRightLabel;
	private Paint mCategoryRightPaint;
	private List<DataLabel> mAtkNameRightLabelList;

	private RectF mStoryRect;
	private RectF mStoryRect2;
	private DataLabel mStoryLabel;
	private Paint mStoryRectPaint;
	private List<DataLabel> mStoryTextLabelList;

	private Paint mCategoryRectStrokePaint;

	private final static int STATE_ATK_NAME=0;
	private final static int STATE_STORY=1;

	/**
	 * Row count for each attack column and for the description, so attacks past seven and text
	 * past seven lines are not shown.
	 */
	private final static int ATTACK_NAME_MAX_LABEL=7;


	// コンストラクタ
	EnemyView(MainView view){
		mView=view;

		mDst=new RectF(210,240,590,620);

		// データ作成
		initData();
	}

	// 現在の魔物をセット
	public void setEnemyData(DataGame gdata,DataEnemy to){
		//みたよフラグ
		if(to.mitaFlag==0){
			// Only the first viewing marks the enemy as seen and reports it; later calls skip the
			// report.
			to.mitaFlag=1;

			// 図鑑の種類ごとの送信番号
			int index=0;
			// gdata.idx values 0 to 4 each map to a send number; any other idx sends 0.
			if(gdata.idx==0){
				index=7;
			}else if(gdata.idx==1){
				index=6;
			}else if(gdata.idx==2){
				index=5;
			}else if(gdata.idx==3){
				index=8;
			}else if(gdata.idx==4){
				index=10;
			}

			mView.http.saveMitaBoss(index,to.enemyNum);
		}

		// Kept for draw, which reads its sprite list and source rect.
		enemy=to;

		// 生成オブジェクトの更新
		int num=to.enemyNum;

		// 全データ
		mEnemyNumLabel.setTextCenter("No."+num,400,223);
		mNameLabel.setTextCenter(to.name,400,630);

		mMaxDifficultyLabel.setTextCenter("( 最高難易度 "+to.maxDifficulty+" )",400,630+38);
		// Rows step down by 38 px from the name line at y=630.
		mBattleLabel.setTextVerticalCenter("戦闘回数: "+to.battleNum,330,630+38+10+38);
		mKillLabel.setTextVerticalCenter("討伐数: "+to.kill,330,630+38+10+38+38);
		mKillDifficultyLabel.setTextVerticalCenter("討伐難易度: "+to.killDifficulty,330,630+38+10+38+38+38);

		List<Integer> atkList=to.attackNumList;
		List<String> atkNameLeftList=new ArrayList<String>();
		List<String> atkNameRightList=new ArrayList<String>();

		// 攻撃一覧を取得
		List<Integer> atkListShori=new ArrayList<Integer>();
		// Removes repeated attack ids and keeps first-seen order, e.g. [1,5,1,2] becomes [1,5,2].
		for(int attack:atkList){

			boolean isNewAttack=true;
			for(int i=0;i<atkListShori.size();i++){
				if(attack==atkListShori.get(i)){
					isNewAttack=false;
				}
			}
			if(!isNewAttack)continue;

			atkListShori.add(attack);

			{
				String atkName=gdata.atkName.get(attack);
				// Attacks whose name lookup returns null are dropped rather than shown as blanks.
				if(atkName!=null){

					// Ids 1 to 4 fill the left normal column; every other id goes to the right
					// special column.
					boolean isNormalAttack=(attack==1 || attack==2 || attack==3 || attack==4);
					if(isNormalAttack){
						atkNameLeftList.add(atkName);
					}else{
						atkNameRightList.add(atkName);
					}
				}
			}
		}

		// 魔物のカテゴリ(普通、特殊)と攻撃一覧
		{
			// 630+38+10+38*4+10 = 840; the header boxes run from 820 to 856 and the bodies from
			// 856 to 1128.
			float categoryMarginTop=630+38+10+38+38+38+38+10;

			mCategoryLeftRect=new RectF(179,categoryMarginTop-20,394,categoryMarginTop-20+36);
			mCategoryLeftRect2=new RectF(179,categoryMarginTop-20+36,394,categoryMarginTop-20+36+236+36);
			mCategoryLeftLabel.setTextCenter("普通",286.5f,categoryMarginTop);

			mCategoryRightRect=new RectF(406,categoryMarginTop-20,621,categoryMarginTop-20+36);
			mCategoryRightRect2=new RectF(406,categoryMarginTop-20+36,621,categoryMarginTop-20+36+236+36);
			mCategoryRightLabel.setTextCenter("特殊",513.5f,categoryMarginTop);

			// First row at 880, then every 38 px, down to 1108 for the seventh.
			float atkTopMargin=categoryMarginTop+2+38;
			// All seven labels are rewritten, so when there are fewer names the rest are set to
			// empty, which clears text left from the previous enemy.
			for(int i=0;i<ATTACK_NAME_MAX_LABEL;i++){
				String name="";
				if(i<atkNameLeftList.size()){
					name=atkNameLeftList.get(i);
				}
				mAtkNameLeftLabelList.get(i).setTextVerticalCenter(name,195,atkTopMargin+38*i);
			}
			for(int i=0;i<ATTACK_NAME_MAX_LABEL;i++){
				String name="";
				if(i<atkNameRightList.size()){
					name=atkNameRightList.get(i);
				}
				mAtkNameRightLabelList.get(i).setTextVerticalCenter(name,422,atkTopMargin+38*i);
			}
		}

		// 魔物の説明文
		{
			// Same 880 starting row as the attack columns, since the two boxes take turns in the
			// same area.
			float atkTopMargin=630+38+10+38+38+38+38+10+2+38;

			StringBuilder sb=new StringBuilder(to.detail);
			// Measuring with the name label's paint matches the story labels, because both use the
			// same 22 px paint object built in initData.
			Paint paintName=mNameLabel.paint;
			int len=sb.length();
			StringBuilder showSb=null;
			int indexNext=0;
			// Each pass fills one of seven lines starting at indexNext; once the text runs out,
			// later lines get empty strings.
			for(int i=0;i<ATTACK_NAME_MAX_LABEL;i++){
				showSb=new StringBuilder();

				// 幅を超えるか、句読点で改行する(改行位置の文字はこの行に含める)
				for(int index=indexNext;index<len;index++){
					int indexGyō=index+1;
					String nextChar;
					if(indexGyō>len){
						nextChar=sb.substring(index,len);
					}else{
						nextChar=sb.substring(index,indexGyō);
					}
					showSb.append(nextChar);
					float textWidth=paintName.measureText(showSb.toString());
					// Hard break once the line is wider than 390 px.
					if(textWidth>390){
						indexNext=index+1;
						break;
					}
					// Soft break at punctuation or a space once the line passes 350 px, so lines
					// tend to end on a natural pause.
					if(textWidth>350 && ("、".equals(nextChar) || "。".equals(nextChar) || ",".equals(nextChar) || ".".equals(nextChar) || " ".equals(nextChar))){
						indexNext=index+1;
						break;
					}
					// Moves the start point forward even without a break, so a short final line
					// still leaves indexNext at the end of the text.
					indexNext=index+1;
				}

				mStoryTextLabelList.get(i).setTextVerticalCenter(showSb.toString(),195,atkTopMargin+38*i);
			}
		}

		// ステータスバー
		List<DataImg> barList=mStatusBarImgList;
		List<DataLabel> barLabelList=mStatusBarLabelList;
		List<String> nameList=mStatusNameList;
		List<Integer> statusList=to.statusList;

		// Starting y is 697; after the +4 in the loop the bars sit at 701, 739 and 777, each 30 px
		// tall with 8 px between them.
		float[] xyWH={
			179,
			630+38+10+38-19
		};

		for(int i=0;i<3;i++){
			DataImg barImg=barList.get(i);
			// statusList needs at least three entries, read in attack, defence, speed order.
			float value=statusList.get(i);
			xyWH[1]+=4;
			// Maps a status of 0 to 10 onto 0 to 250 px, e.g. 4 becomes 100 px; values above 10
			// draw wider than 250.
			value=(value/10f)*250f;
			barImg.setPos(xyWH[0],xyWH[1]);
			barImg.setSize(value,30);
			barLabelList.get(i).setTextVerticalCenter(nameList.get(i),195,xyWH[1]+15);
			xyWH[1]+=34;
		}

	}


	// 描画
	public void draw(int timeFlag,Canvas canvas){
		backImg.draw(canvas);
		boolean motionFlag=false;

		// While motion frames remain, a fixed pose replaces the idle animation frame.
		if(mMotionCount>0){
			motionFlag=true;
			mMotionCount--;
		}

		// The frame index comes from facing plus timeFlag, e.g. facing 3 at rest gives 5 when
		// timeFlag is 0 and 8 when it is 1.
		int imgIndex=0;
		switch(mDirection){
			case 0:
				if(motionFlag){
					imgIndex=2;
				}else{
					imgIndex=3+1+(timeFlag*3);
				}
				break;
			case 1:
				if(motionFlag){
				}else{
					imgIndex=2+1+(timeFlag*3);
				}
				break;
			case 2:
				if(motionFlag){
					imgIndex=8+1;
				}else{
					imgIndex=8+1+1+(timeFlag*1);
				}
				break;
			case 3:
				if(motionFlag){
					imgIndex=0+1;
				}else{
					imgIndex=0+1+4+(timeFlag*3);
				}
				break;
			default:
				break;
		}

		// The sprite is skipped when the enemy has no image list, but the rest of the panel still
		// draws.
		if(enemy.enemyImgList!=null){
			canvas.drawBitmap(enemy.enemyImgList.get(imgIndex),enemy.src,mDst,null);
		}

		List<DataImg> barList=mStatusBarImgList;
		List<DataLabel> barLabelList=mStatusBarLabelList;

		for(int i=0;i<3;i++){
			DataImg barImg=barList.get(i);
			barImg.draw(canvas);
			barLabelList.get(i).draw(canvas);
		}

		// 全データ
		mEnemyNumLabel.draw(canvas);
		mTipsLabel.draw(canvas);
		mCloseLabel.draw(canvas);

		mNameLabel.draw(canvas);

		mMaxDifficultyLabel.draw(canvas);
		mBattleLabel.draw(canvas);
		mKillLabel.draw(canvas);
		mKillDifficultyLabel.draw(canvas);
		// The stroke goes down first, so the gradient fill covers its inner half and only the
		// outer part shows as a border.
		canvas.drawRoundRect(mStateBtnRect,10,10,mStateBtnPaintStroke);
		canvas.drawRoundRect(mStateBtnRect,10,10,mStateBtnPaint);
		mStateBtnLabel.draw(canvas);

		// Only the box picked by mState is drawn; its labels were filled in by setEnemyData.
		if(mState==STATE_ATK_NAME){
			canvas.drawRect(mCategoryLeftRect,mCategoryLeftPaint);
			canvas.drawRect(mCategoryLeftRect,mCategoryRectStrokePaint);
			canvas.drawRect(mCategoryLeftRect2,mCategoryRectStrokePaint);
			canvas.drawRect(mCategoryRightRect,mCategoryRectStrokePaint);
			canvas.drawRect(mCategoryRightRect,mCategoryRightPaint);
			canvas.drawRect(mCategoryRightRect2,mCategoryRectStrokePaint);
			mCategoryLeftLabel.draw(canvas);
			mCategoryRightLabel.draw(canvas);
			for(DataLabel label:mAtkNameLeftLabelList){
				label.draw(canvas);
			}
			for(DataLabel label:mAtkNameRightLabelList){
				label.draw(canvas);
			}
		}else if(mState==STATE_STORY){
			canvas.drawRect(mStoryRect,mStoryRectPaint);
			canvas.drawRect(mStoryRect,mCategoryRectStrokePaint);
			canvas.drawRect(mStoryRect2,mCategoryRectStrokePaint);
			mStoryLabel.draw(canvas);
			for(DataLabel label:mStoryTextLabelList){
				label.draw(canvas);
			}
		}

	}


	public void touchMove(PointF touchDown,PointF touch){

		// Only the first turn of a gesture counts until touchUp clears the flag.
		if(!mDirectionChangeFlag){
			float direX=touch.x-touchDown.x;
			float direXPlus=Math.abs(direX);

			float direY=touch.y-touchDown.y;
			float direYPlus=Math.abs(direY);

			// The horizontal check wins over the vertical one, so dx=-50 with dy=60 turns to 1 and
			// not 0.
			if(direXPlus>40){
				if(direX<0){
					changeDirection(1);
				}else{
					changeDirection(3);
				}
			}
			else if(direYPlus>40){

				if(direY<0){
					changeDirection(2);
				}else{
					changeDirection(0);
				}
			}
		}
	}

	private void changeDirection(int to){
		mView.activity.playSE(1);

		// Turning cancels any tap motion in progress.
		mMotionCount=0;
		mDirection=to;
		mDirectionChangeFlag=true;
	}

	public void touchUp(PointF touchDown,PointF touch){
		MainView v=mView;
		RectF rInfoShowRect=backImg.getRect();
		RectF rCloseRect=mCloseBtnRect;
		RectF rStateRect=mStateBtnRect;

		// The close and state buttons need both the press and the release inside them; the
		// branches are checked in order, so a button press never also starts the tap motion.
		if(rInfoShowRect.contains(touchDown.x,touchDown.y) || rInfoShowRect.contains(touch.x,touch.y)){
			if(rCloseRect.contains(touchDown.x,touchDown.y) && rCloseRect.contains(touch.x,touch.y)){
				endEnemyView();
			}
			else if(rStateRect.contains(touchDown.x,touchDown.y) && rStateRect.contains(touch.x,touch.y)){
				mView.activity.playSE(1);

				if(mState==STATE_ATK_NAME){
					mState=STATE_STORY;
				}else{
					mState=STATE_ATK_NAME;
				}
			}
			else if(mDirectionChangeFlag){
				// A release that ends a turning drag only clears the flag and plays no motion.
				mDirectionChangeFlag=false;
			}
			else if(mMotionCount<=0){
				// A tap starts a 20-frame motion only when none is running.
				mMotionCount=20;
				v.activity.playSE(4);
			}
		}else{
			endEnemyView();
		}
	}

	private void endEnemyView(){
		MainView v=mView;
		v.activity.playSE(3);

		mDirection=0;
		mDirectionChangeFlag=false;
		// Clearing this flag hands control back to MainView.
		v.enemyViewFlag=false;
	}


	// データ作成
	private void initData(){
		Resources res=mView.activity.getResources();

		{
			// This paint pair is shared by six labels; mEnemyNumLabel's pair is reused below for
			// the bars, headers, state button and description, so changing its size changes all of
			// these and the description wrapping.
			Paint paint=createBasePaint(22);
			Paint paintStroke=createBasePaintStroke(22);

			DataLabel label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mEnemyNumLabel=label;

			label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mNameLabel=label;

			label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mMaxDifficultyLabel=label;

			label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mKillLabel=label;

			label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mKillDifficultyLabel=label;

			label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mBattleLabel=label;
		}

		// ステータスバー画像・ラベル
		{
			// The drawable is looked up by name through the activity.
			mBarImg=BitmapFactory.decodeResource(res,mView.activity.getId("enemy_status_bar","drawable"));

			List<DataImg> barList=new ArrayList<DataImg>();
			List<DataLabel> barLabelList=new ArrayList<DataLabel>();
			List<String> nameList=new ArrayList<String>();

			// The three bars share one bitmap, and list order matches statusList indexes 0 to 2.
			for(int i=0;i<3;i++){
				barList.add(new DataImg(mBarImg));
				DataLabel label=new DataLabel();
				label.paint=mEnemyNumLabel.paint;
				label.paintStroke=mEnemyNumLabel.paintStroke;
				barLabelList.add(label);
				String name="";
				if(i==0){
					name="攻撃力 ";
				}else if(i==1){
					name="防御力 ";
				}else if(i==2){
					name="素早さ ";
				}
				nameList.add(name);
			}

			mStatusBarImgList=barList;
			mStatusBarLabelList=barLabelList;
			mStatusNameList=nameList;
		}

		// 魔物カテゴリラベル

		{
			DataLabel label=new DataLabel();
			label.paint=mEnemyNumLabel.paint;
			label.paintStroke=mEnemyNumLabel.paintStroke;
			mCategoryLeftLabel=label;

			label=new DataLabel();
			label.paint=mEnemyNumLabel.paint;
			label.paintStroke=mEnemyNumLabel.paintStroke;
			mCategoryRightLabel=label;

			Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(0,50,255));
			// Alpha 80 keeps the header tint see-through over the background.
			paint.setAlpha(80);
			mCategoryLeftPaint=paint;
			paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(255,0,50));
			paint.setAlpha(80);
			mCategoryRightPaint=paint;

			paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(100,50,0));
			paint.setAlpha(200);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			mCategoryRectStrokePaint=paint;

			Paint atkPaint=createBasePaint(22);
			Paint atkPaintStroke=createBasePaintStroke(22);

			List<DataLabel> atkNameList;
			atkNameList=new ArrayList<DataLabel>();
			for(int i=0;i<ATTACK_NAME_MAX_LABEL;i++){
				label=new DataLabel();
				label.paint=atkPaint;
				label.paintStroke=atkPaintStroke;
				atkNameList.add(label);
			}
			mAtkNameLeftLabelList=atkNameList;
			atkNameList=new ArrayList<DataLabel>();
			for(int i=0;i<ATTACK_NAME_MAX_LABEL;i++){
				label=new DataLabel();
				label.paint=atkPaint;
				label.paintStroke=atkPaintStroke;
				atkNameList.add(label);
			}
			mAtkNameRightLabelList=atkNameList;
		}

		{
			Paint paint=createBasePaint(80);
			Paint paintStroke=createBasePaintStroke(80);

			DataLabel label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mCloseLabel=label;
			label.setTextCenter("×",660,225);
			// The hit area is 90x90 around the × at (660,225), from 615 to 705 and 180 to 270.
			int closeHalfSquare=40+5;
			mCloseBtnRect=new RectF(660-closeHalfSquare,225-closeHalfSquare,660+closeHalfSquare,225+closeHalfSquare);

			paint=createBasePaint(18);
			paintStroke=createBasePaintStroke(18);

			label=new DataLabel();
			label.paint=paint;
			label.paintStroke=paintStroke;
			mTipsLabel=label;
			label.setTextCenter("タップやフリックで動くよ",400,235+18);

			// State button, 100x53 from y=754 to 807.
			mStateBtnRect=new RectF(521,224+530,621,224+583);

			int color1 = Color.argb(0xFF,0x00,0x00,0x3C);
			int color2 = Color.argb(0xFF,0x00,0x00,0x78);
			int color3 = Color.argb(0xFF,0x00,0x00,0x96);
			int color4 = Color.argb(0xFF,0x00,0x00,0x1E);
			int[] colorList = new int[] {color1, color2, color3, color4};

			// A top-to-bottom gradient; with null positions the four colours are spread evenly.
			Shader shader = new LinearGradient(521,224+530,521,224+583, colorList, null, Shader.TileMode.CLAMP);
			paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(shader);
			mStateBtnPaint=paint;

			paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(100,50,0));
			paint.setAlpha(200);
			paint.setStrokeWidth(4);
			paint.setStyle(Paint.Style.STROKE);
			mStateBtnPaintStroke=paint;

			String str="表示切替";
			label=new DataLabel();
			label.paint=mEnemyNumLabel.paint;
			label.paintStroke=mEnemyNumLabel.paintStroke;
			label.setTextCenter(str,571,224+556.5f);

			mStateBtnLabel=label;

		}

		{
			// Covers the same 179 to 621 by 820 to 1128 area as the two attack columns together.
			mStoryRect=new RectF(179,224+596,621,224+632);
			mStoryRect2=new RectF(179,224+632,621,224+632+272);

			Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(0,0,0));
			paint.setAlpha(80);
			mStoryRectPaint=paint;

			Paint paintBase=mEnemyNumLabel.paint;
			Paint paintStroke=mEnemyNumLabel.paintStroke;

			String str="説明";
			DataLabel label=new DataLabel();
			label.paint=paintBase;
			label.paintStroke=paintStroke;
			label.setTextCenter(str,400,224+614);

			mStoryLabel=label;

			List<DataLabel> storyList;
			storyList=new ArrayList<DataLabel>();
			for(int i=0;i<ATTACK_NAME_MAX_LABEL;i++){
				label=new DataLabel();
				label.paint=paintBase;
				label.paintStroke=paintStroke;
				storyList.add(label);
			}
			mStoryTextLabelList=storyList;
		}

	}


	// ベースとなるペイント作成
	private Paint createBasePaint(int fontSize){
		// White bold fill paint at the given size.
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255,255,255));
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}
	private Paint createBasePaintStroke(int fontSize){
		// Dark 5 px outline paint with the same size and typeface, so outlines line up with the
		// fill glyphs.
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(60,30,0));
		paint.setAlpha(240);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	// リソース解放
	public void release(){
		// The null check makes repeated calls harmless; the bar images point at this bitmap, so
		// the view should not be drawn after release.
		if(mBarImg!=null){
			mBarImg.recycle();
			mBarImg=null;
		}
	}
}
