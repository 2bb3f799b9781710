package jp.peldavio.puzzle;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleGameStart;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface
	, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

	private PuzzleSystemData systemData;
	private PuzzleUdp puzzleUdp;
	private BattleGameStart gameStart;
	private SoundLite sound;

	private CustomProgressView progressViewPlayer[] = new CustomProgressView[4];

	private AnimationDrawable[] animationDrawable = new AnimationDrawable[7];
	private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
	private AnimationSet animationQuakeEnemy;
	private AnimationSet[] animationFendPlayer = new AnimationSet[4];
	private ObjectAnimator[][][] animatorAttackPlayer = new ObjectAnimator[4][3][2];

	private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

	public void onClickSwitchPosition(View v) {
		if (v == null) {
			return;
		}
		if (systemData == null) {
			return;
		}

		if (!existPlayerData(0)) {
			return;
		}

		// Dead or frozen players cannot change side.
		if (playerData[0].dead || playerData[0].freezing) {
			return;
		}

		startSe("se71", 0.5f);

		// Tapping the side the player already stands on clears the target player instead
		boolean bBind = (v.getId() == getId("imageViewPositionRight", "id")) ? true : false;
		// Position 1 is the right side and 0 the left. bBind becomes true only when the tapped
		// side equals the current side.
		if (bBind) {
			bBind = (playerData[0].position == 1) ? true : false;
			playerData[0].position = 1;
		}
		else {
			bBind = (playerData[0].position == 0) ? true : false;
			playerData[0].position = 0;
		}
		if (bBind) {
			if (playerData[0].targetPlayer == 0) {
				return;
			}
			hideTargetImages();
			playerData[0].targetPlayer = 0;
			return;
		}

		// The command is sent only on a real change of side. The layout and attack animators are
		// rebuilt because they depend on position.
		puzzleUdp.setPlayerCommand(0, "4=" + playerData[0].position);
		setPlayerView(0);
	}

	/**
	 * Only rows 1 to 3 carry a target marker; row 0 is the one choosing targets.
	 */
	private void hideTargetImages() {
		for (int i = 1;i < 4;i++) {
			setVisibility("imageViewTargetPlayer" + i, View.INVISIBLE);
		}
	}

	/**
	 * This builds a throwaway view carrying the row id so the click handler can be reused. The
	 * handler toggles, so passing the current target clears it. While the item view is open, the
	 * call only closes that view.
	 */
	private void updateTargetAuto(int index) {
		View v = new View(this);
		v.setId(getId("tableRowPlayer" + index, "id"));
		onClickSwitchTargetPlayer(v);
	}

	public void onClickSwitchTargetPlayer(View v) {
		if (v == null) {
			return;
		}
		if (systemData == null) {
			return;
		}

		if (!existPlayerData(0)) {
			return;
		}

		// While the item view is open, a tap only closes it and leaves the target unchanged.
		if (systemData.showItemView) {
			showItemView(false);
			return;
		}

		// An id that matches no row gives 0, which means no target.
		int idx = 0;
		if (v.getId() == getId("tableRowPlayer1", "id")) {
			idx = 1;
		}
		else if (v.getId() == getId("tableRowPlayer2", "id")) {
			idx = 2;
		}
		else if (v.getId() == getId("tableRowPlayer3", "id")) {
			idx = 3;
		}
		else {
			idx = 0;
		}

		startSe("se71", 0.5f);

		// Tapping the row that is already targeted clears the target.
		boolean bBind = (playerData[0].targetPlayer == idx) ? false : true;

		hideTargetImages();

		if (bBind) {
			setVisibility("imageViewTargetPlayer" + idx, View.VISIBLE);
			playerData[0].targetPlayer = idx;
		}
		else {
			playerData[0].targetPlayer = 0;
		}
	}

	public void onClickSwitchTargetEnemy(View v) {
		int index = 0;
		// Any view other than the first two selects enemy 2.
		if (v.getId() == getId("linearLayoutTargetEnemy0", "id")) {
			index = 0;
		}
		else if (v.getId() == getId("linearLayoutTargetEnemy1", "id")) {
			index = 1;
		}
		else {
			index = 2;
		}

		// Missing or dead enemies cannot be targeted.
		if (enemyData[index] == null) {
			return;
		}

		if (enemyData[index].dead) {
			return;
		}

		switchTargetEnemy(index);
	}

	/**
	 * index must be 0..2. All markers are hidden first so only the chosen one stays visible.
	 */
	private void switchTargetEnemy(int index) {
		Util.log("PuzzleBoss: switchTargetEnemy: " + index);

		playerData[0].targetEnemy = index;

		setVisibility("imageViewTargetEnemy0", View.INVISIBLE);
		setVisibility("imageViewTargetEnemy1", View.INVISIBLE);
		setVisibility("imageViewTargetEnemy2", View.INVISIBLE);
		setVisibility("imageViewTargetEnemy" + index, View.VISIBLE);
	}

	/**
	 * charId must have the form "<id>-<no>" with a numeric id. For example, "12-2" loads c12_2_0
	 * to c12_2_4 and game_char_12_2. Without a '-', tmp[1] does not exist.
	 */
	private void setPlayerImage(int index, String charId) {
		if (charId == null || charId.isEmpty()) {
			return;
		}

		String tmp[] = charId.split("-", -1);

		playerData[index].attackSe = getAttackSe(Integer.parseInt(tmp[0]));
		if (sound != null) {
			sound.loadSe(playerData[index].attackSe);
		}

		String name;
		Bitmap bitmap;
		for (int i = 0;i < 5;i++) {
			name = "c" + tmp[0] + "_" + tmp[1] + "_" + i;
			bitmap = BitmapFactory.decodeResource(getResources()
				, getId(name, "drawable"));
			playerData[index].setBitmap(i, bitmap);
		}

		playerData[index].imageView = (ImageView)getView("imageViewPlayer" + index);
		playerData[index].setImage(0);

		setText("textViewNamePlayer" + index, playerData[index].name);
		setText("textViewHpPlayer" + index, String.valueOf(playerData[index].hp));
		if (systemData.tablet) {
			setTextSize("textViewHpPlayer" + index, 12);
			setTextSize("textViewNamePlayer" + index, 12);
			setTextSize("textViewComboIndexPlayer" + index, 28);
		}

		gameStart.setPlayerName(index, playerData[index].name);

		try {
			name = "game_char_" + tmp[0] + "_" + tmp[1];
			bitmap = BitmapFactory.decodeResource(getResources()
				, getId(name, "drawable"));
			if (bitmap != null) {
				// The sheet holds square frames one third of its width wide. Width 300 gives size
				// 100, with attack cut at x 0 and standby at x 100.
				int size = (int)(bitmap.getWidth() / 3.0);
				Bitmap attack = Bitmap.createBitmap(bitmap, 0, 0, size, size, null, true);
				Bitmap standby = Bitmap.createBitmap(bitmap, size, 0, size, size, null, true);
				gameStart.setPlayerImage(index, attack, standby);
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (index == 0) {
			gameStart.setPlayerConnect(0);
		}
	}

	private void setCpuImage(int index) {
		// id falls in 1..23 and no in 1..2, because the cast drops the fraction of [0, 23) and [0,
		// 2).
		int id = (int)(Math.random() * 23) + 1;
		int no = (int)(Math.random() * 2) + 1;
		playerData[index].charId = "" + id + "-" + no;
		setPlayerImage(index, playerData[index].charId);
	}

	private void setProgressView(int index) {
		if (!existPlayerData(index)) {
			return;
		}

		// The bar is 60% of the player width, 7dp tall and 2dp above the bottom. The freeze image
		// is a square as wide as the bar, sitting just above it. Width 200 gives a 120 bar and a
		// 120×120 image.
		int progressWidth = (int)(systemData.playerWidth * 0.6f);
		int progressHeight = Util.dipToPx(getApplicationContext(), 7);
		int margin = Util.dipToPx(getApplicationContext(), 2);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			progressWidth, progressHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0, 0, margin);
		progressViewPlayer[index].setLayoutParams(lp);

		int freezeSize = progressWidth;
		lp = new RelativeLayout.LayoutParams(progressWidth, freezeSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0, 0, progressHeight + margin);
		setLayoutParams("imageViewFreezePlayer" + index, lp);
		setAlpha("imageViewFreezePlayer" + index, 0.8f);
	}

	private void setPlayerView(int index) {
		if (!existPlayerData(index)) {
			return;
		}

		int width = systemData.playerWidth;
		int height = systemData.playerHeight;
		int top = systemData.startTop;
		int battleHeight = systemData.battleHeight;

		// Rows overlap. Each step down is 73% of the row height, e.g. height 100 at index 2 gives
		// startTop + 200 - 54 = startTop + 146.
		top += height * index;
		top -= (int)(height * index * 0.27f);

		int right = 0;
		int enemyMarginLeft = 0;
		// Position 0 sits 93% of a width in from the right edge and position 1 sits 10% in. Any
		// other value leaves both margins at 0.
		switch (playerData[index].position) {
		case 0:
			right = (int)(width * 0.93f);
			enemyMarginLeft = (int)(width * 0.1f) * -1;
			break;
		case 1:
			enemyMarginLeft = (int)(width * 0.6f);
			right = (int)(width * 0.1f);
			break;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, top, right, 0);
		setLayoutParams("relativeLayoutPlayer" + index, lp);

		int shieldHeight = (int)(height * 0.7f);
		int marginShield = (int)(height * 0.05f);
		lp = new RelativeLayout.LayoutParams(
			(int)(shieldHeight / 126f * 66f), shieldHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0, 0, marginShield);
		setLayoutParams("imageViewShieldPlayer" + index, lp);
		setAlpha("imageViewShieldPlayer" + index, 0.8f);

		float rate = (systemData.tablet) ? 0.2f : 0.1f;
		int messageTop = top + (int)(height * rate);
		int messageRight = right + (int)(width * 0.6f);
		lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, messageTop, messageRight, 0);
		setLayoutParams("textViewBattleMessage" + index, lp);

		int chainSize = (int)(width * 0.7f);
		lp = new RelativeLayout.LayoutParams(chainSize, chainSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (!systemData.tablet) {
			lp.setMargins(0, 0, 0, marginShield);
		}
		setLayoutParams("imageViewChainPlayer" + index, lp);
		setLayoutParams("textViewComboIndexPlayer" + index, lp);

		int paramHeight = (int)(height * 0.3f);
		lp = new RelativeLayout.LayoutParams((int)(width * 0.22f),
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, paramHeight, 0, 0);
		setLayoutParams("linearLayoutStatePlayer" + index, lp);

		// Row 0 gets no target marker, matching hideTargetImages.
		if (index != 0) {
			int ms = (int)(height * 0.75f);
			int m = (int)(height * -0.1f);
			lp = new RelativeLayout.LayoutParams(ms, ms);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, paramHeight, m, 0);
			setLayoutParams("imageViewTargetPlayer" + index, lp);
		}

		int effectSize = (int)(height * 0.9f);
		int effectRight = (int)(height * -0.15f);
		lp = new RelativeLayout.LayoutParams(effectSize, effectSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, 0, effectRight, 0);
		setLayoutParams("imageViewEffectPlayer" + index, lp);

		RelativeLayout rlPlayer = (RelativeLayout)getView("relativeLayoutPlayer" + index);
		if (rlPlayer == null) {
			return;
		}

		// Attack offsets toward each of the three enemies, relative to this row's top. mul adds
		// 10% of the row height per row index, but only to enemy 0; enemies 1 and 2 share one x
		// offset and differ only in y.
		int mul = (int)(height * 0.1f * index);
		int mlEnemy0 = enemyMarginLeft + (int)(systemData.enemySize * 0.8f);
		int mtEnemy0 = (int)(battleHeight * 0.5f - height * 0.8f);
		mtEnemy0 -= top;
		mtEnemy0 += mul;
		int mlEnemy1 = enemyMarginLeft + (int)(systemData.enemySize * 0.4f);
		int mtEnemy1 = (mtEnemy0 - mul);
		int mtEnemy2 = mtEnemy1;
		mtEnemy1 += (int)(systemData.enemySize * 0.42f);
		mtEnemy2 -= (int)(systemData.enemySize * 0.342f);

		int ml = 0;
		int mt = 0;
		for (int i = 0;i < 3;i++) {
			switch (i) {
			case 0:
				ml = mlEnemy0;
				mt = mtEnemy0;
				break;
			// Enemy 1 takes mtEnemy2, the offset moved up by 0.342 × enemySize. Enemy 2 takes
			// mtEnemy1, moved down by 0.42 × enemySize.
			case 1:
				ml = mlEnemy1;
				mt = mtEnemy2;
				break;
			default:
				ml = mlEnemy1;
				mt = mtEnemy1;
				break;
			}

			// [i][0] moves the row out over 250 ms. [i][1] brings it back after a 450 ms delay.
			// Both are rebuilt on every call, so they follow a change of position.
			PropertyValuesHolder h0 = PropertyValuesHolder.ofFloat("translationX", 0f, -ml);
			PropertyValuesHolder h1 = PropertyValuesHolder.ofFloat("translationY", 0f, mt);
			animatorAttackPlayer[index][i][0] = ObjectAnimator.ofPropertyValuesHolder(
				rlPlayer, h0, h1);
			animatorAttackPlayer[index][i][0].setDuration(250);

			h0 = PropertyValuesHolder.ofFloat("translationX", -ml, 0);
			h1 = PropertyValuesHolder.ofFloat("translationY", mt, 0);
			animatorAttackPlayer[index][i][1] = ObjectAnimator.ofPropertyValuesHolder(
				rlPlayer, h0, h1);
			animatorAttackPlayer[index][i][1].setStartDelay(450);
			animatorAttackPlayer[index][i][1].setDuration(250);
		}
	}

	/**
	 * Fills animationDrawable slots 1 to 6; slot 0 is never filled here.
	 */
	private void setAnimationDrawable(int index) {
		String viewFrame = "";
		String arrayDrawable = "";
		int duration = 0;
		boolean oneShot = true;
		switch (index) {
		case 1:
			viewFrame = "imageViewEffectDamageAll";
			arrayDrawable = "effect_damage_all";
			duration = 100;
			oneShot = true;
			break;
		case 2:
			viewFrame = "imageViewEffectBg";
			arrayDrawable = "effect_cc_bg";
			duration = 100;
			oneShot = false;
			break;
		case 3:
			viewFrame = "imageViewEffectFront";
			arrayDrawable = "effect_cc_front";
			duration = 100;
			oneShot = true;
			break;
		case 4:
			viewFrame = "imageViewEffectItemBg";
			arrayDrawable = "effect_item_bg";
			duration = 85;
			oneShot = false;
			break;
		case 5:
			viewFrame = "imageViewEffectFreeze";
			arrayDrawable = "effect_freeze";
			duration = 100;
			oneShot = true;
			break;
		case 6:
			viewFrame = "imageViewEffectBless";
			arrayDrawable = "effect_bless";
			duration = 66;
			oneShot = true;
			break;
		}

		animationDrawable[index] = new AnimationDrawable();
		animationDrawable[index].setOneShot(oneShot);

		Bitmap bitmap = null;
		Drawable drawable = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;

		// One-shot effects are stretched to the view, while looping backgrounds are cropped to
		// fill it.
		ImageView.ScaleType scaleType = (oneShot) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;

		int resId = 0;
		try {
			TypedArray array = getResources().obtainTypedArray(getId(arrayDrawable, "array"));
			int count = array.length();
			for (int i = 0;i < count;i++) {
				// An array entry without a resource falls back to pzb_clear.
				resId = array.getResourceId(i, getId("pzb_clear", "drawable"));
				bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
				drawable = new BitmapDrawable(getResources(), bitmap);
				animationDrawable[index].addFrame(drawable, duration);
			}

			ImageView view = (ImageView)getView(viewFrame);
			if (view != null) {
				view.setImageDrawable(animationDrawable[index]);
				view.setScaleType(scaleType);
				array.recycle();
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * The quake is eight ±30 px steps, alternating x and y, each lasting 50 ms. They are staggered
	 * 50 ms apart, so they run back to back over 400 ms.
	 */
	private void setAnimationSet(int index, boolean isPlayer) {
		TranslateAnimation animation[] = new TranslateAnimation[10];
		int val = 30;
		animation[0] = new TranslateAnimation(0, val, 0, 0);
		animation[1] = new TranslateAnimation(0, val * -1, 0, 0);
		animation[2] = new TranslateAnimation(0, 0, 0, val);
		animation[3] = new TranslateAnimation(0, 0, 0, val * -1);
		animation[4] = new TranslateAnimation(0, val, 0, 0);
		animation[5] = new TranslateAnimation(0, val * -1, 0, 0);
		animation[6] = new TranslateAnimation(0, 0, 0, val);
		animation[7] = new TranslateAnimation(0, 0, 0, val * -1);

		if (isPlayer) {
			animationQuakePlayer[index] = new AnimationSet(true);

			// The fend moves 100 px right over 300 ms, then animation[9] starts at 300 ms and
			// moves 100 px left. Only players get it; enemies use slots 0..7 only.
			animation[8] = new TranslateAnimation(0, 100, 0, 0);
			animation[9] = new TranslateAnimation(0, -100, 0, 0);
			animation[8].setDuration(300);
			animation[9].setDuration(300);
			animation[9].setStartOffset(300);

			animationFendPlayer[index] = new AnimationSet(true);
			animationFendPlayer[index].addAnimation(animation[8]);
			animationFendPlayer[index].addAnimation(animation[9]);
		}
		else {
			animationQuakeEnemy = new AnimationSet(true);
		}

		int duration = 50;
		for (int i = 0;i < 8;i++) {
			animation[i].setStartOffset(i * 50);
			animation[i].setDuration(duration);

			if (isPlayer) {
				animationQuakePlayer[index].addAnimation(animation[i]);
			}
			else {
				animationQuakeEnemy.addAnimation(animation[i]);
			}
		}
	}
}
