/*
 * Runs the battle screen's sprite effects and the item background flash. setEffect and the public
 * setters that feed it turn a cell or unit position into the pixel centre of an effect, pick its
 * size and timing by kind, and queue a DataEffect. drawCanvas draws that queue each frame and
 * drops finished entries. Item kinds ending in 2 also start a tinted background animation on an
 * ImageView, whose frames are stepped by drawCanvas through the activity's handler. loadBitmap
 * must run first, since setEffect ignores every request until it has set isInit.
 */
package jp.peldavio.tacticsbattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

class GameEffect {
	// エフェクト種類
	static final int EFF_ATK_LEFT = 1;
	static final int EFF_ATK_RIGHT = 2;
	static final int EFF_SKL_RIGHT = 4;
	static final int EFF_SKL_UP = 3;
	static final int EFF_SKL_DOWN = 5;
	static final int EFF_SKL_LEFT = 6;
	static final int EFF_HEAL = 7;
	static final int EFF_HP_HEAL1 = 101;
	static final int EFF_HP_HEAL2 = 102;
	static final int EFF_ACT_HEAL1 = 103;
	static final int EFF_ACT_HEAL2 = 104;
	static final int EFF_SP_HEAL1 = 105;
	static final int EFF_SP_HEAL2 = 106;
	static final int EFF_THUNDER1 = 107;
	static final int EFF_THUNDER2 = 108;
	static final int EFF_REVIVE1 = 109;
	static final int EFF_REVIVE2 = 110;
	static final int EFF_DARK1 = 111;
	static final int EFF_DARK2 = 112;
	static final int EFF_POISON1 = 113;
	static final int EFF_POISON2 = 114;
	static final int EFF_CHANGE = 115;
	static final int EFF_ST_HEAL = 116;
	static final int EFF_RAT1 = 117;
	static final int EFF_RAT2 = 118;
	static final int EFF_EXPLOSION = 10;
	static final int EFF_CANNON = 11;
	static final int EFF_STOP = 12;

	// 描画タイプ
	static final int TYPE_SCALE_UP = 1;
	static final int TYPE_SCALE_UP_DOWN = 2;
	static final int TYPE_MOVE = 3;
	static final int TYPE_NEXT_EFF = 4;

	/**
	 * 120 slots indexed by effect kind; unused kinds hold null.
	 */
	private ArrayList<Bitmap[]> effectArrBitmapList;
	/**
	 * Drawn in list order, so an entry added at index 0 is drawn before, and therefore under, the
	 * others.
	 */
	private ArrayList<DataEffect> drawList = new ArrayList<>();
	private boolean isInit;
	private Bitmap[] itemBackArrBitmap;
	private int itemBackDrawCount;
	private int itemBackBmpIdx;
	/**
	 * Frames the item background stays visible; at 20 it changes image four times (counts 16, 12,
	 * 8, 4) and hides at 0.
	 */
	private int ITEM_BACK_DRAW_COUNT = 20;

	private MainView mainView;

	GameEffect(MainView mainView) {
		this.mainView = mainView;
	}

	// 描画
	void drawCanvas(Canvas canvas) {
		for (int i = 0; i < drawList.size(); i++) {
			// canvasに描画
			DataEffect eff = drawList.get(i);
			eff.drawCanvas(canvas);

			// 描画を終了したら削除
			if (eff.isDrawEnd) {
				// Stepping i back keeps the element that slides into slot i from being skipped.
				drawList.remove(i);
				i--;
			}
		}

		// アイテム効果反映時の背景色エフェクト
		if (itemBackDrawCount > 0) {
			itemBackDrawCount--;
			if (itemBackDrawCount <= 0) {
				// The view change is posted to the handler rather than made here, since drawCanvas
				// may not run on the UI thread.
				mainView.activity.handler.post(new Runnable() {
					@Override
					public void run() {
						mainView.map.imgViewItemBack.setVisibility(View.INVISIBLE);
					}
				});
			} else if (itemBackDrawCount % 4 == 0) {
				itemBackBmpIdx++;
				if (itemBackBmpIdx >= itemBackArrBitmap.length) {
					itemBackBmpIdx = 0;
				}
				mainView.activity.handler.post(new Runnable() {
					@Override
					public void run() {
						mainView.map.imgViewItemBack.setImageBitmap(itemBackArrBitmap[itemBackBmpIdx]);
					}
				});
			}
		}
	}

	// エフェクトセット（ユニットで指定）
	void setEffectUnit(int eKind, DataUnit targetUnit) {
		// エフェクトセット
		int cellSize = mainView.map.cellSize;
		int offset = cellSize / 2;
		// Centres the effect on the unit's drawn position, so it follows a moving unit rather than
		// its cell.
		setEffect(eKind, (int) (targetUnit.drawX + offset), (int) (targetUnit.drawY + offset), 0, 0);
	}

	// エフェクトセット（セルで指定）
	void setEffectCell(int eKind, int x, int y) {
		setEffectCell(eKind, x, y, 0, 0);
	}
	void setEffectCell(int eKind, int cellX, int cellY, int nextEffX, int nextEffY) {
		// エフェクトセット
		int cellSize = mainView.map.cellSize;
		int offset = cellSize / 2;
		// Converts cells to pixel centres; with cellSize 64, cell (2,3) becomes (160,224). The
		// target cell is converted the same way, so (0,0) maps to (32,32), not to the origin.
		setEffect(eKind, cellX * cellSize + offset, cellY * cellSize + offset, nextEffX * cellSize + offset, nextEffY * cellSize + offset);
	}

	// スキルエフェクトセット
	void setSklEffect(DataUnit targetUnit) {
		// エフェクトセット
		int cellX = targetUnit.cellX;
		int cellY = targetUnit.cellY;
		int cellSize = mainView.map.cellSize;
		int offset = cellSize / 2;
		int cellPixcelX = cellX * cellSize + offset;
		int cellPixcelY = cellY * cellSize + offset;

		// 向き（0:上 1:右 2:下 3:左）
		switch (targetUnit.direction) {
			case 0:
				// Starts one cell ahead of the unit in its facing direction and asks for a chain
				// of 4 effects.
				setEffectNext(EFF_SKL_UP, cellPixcelX, cellPixcelY - cellSize, false, 4);
				break;
			case 1:
				setEffectNext(EFF_SKL_RIGHT, cellPixcelX + cellSize, cellPixcelY, false, 4);
				break;
			case 2:
				setEffectNext(EFF_SKL_DOWN, cellPixcelX, cellPixcelY + cellSize, false, 4);
				break;
			case 3:
				setEffectNext(EFF_SKL_LEFT, cellPixcelX - cellSize, cellPixcelY, false, 4);
				break;
		}
	}

	// エフェクトセット
	private void setEffect(int nextEffKind, int x, int y, int nextEffX, int nextEffY) {
		setEffect(nextEffKind, x, y, nextEffX, nextEffY, false, 0);
	}
	void setEffectNext(int nextEffKind, int x, int y, boolean isInsert, int nextEffCount) {
		setEffect(nextEffKind, x, y, 0, 0, isInsert, nextEffCount);
	}
	private void setEffect(int nextEffKind, int x, int y, int nextEffX, int nextEffY, boolean isInsert, int nextEffCount) {
		if (!isInit) return;

		int cellSize = mainView.map.cellSize;
		DataEffect d = new DataEffect();
		d.drawCount = 1;
		int drawType = 0;

		// 描画パターン（100超はアイテムエフェクト）
		if (nextEffKind > 100) {
			drawType = TYPE_SCALE_UP;
		}
		switch (nextEffKind) {
			case EFF_SKL_LEFT:
			case EFF_SKL_RIGHT:
			case EFF_SKL_UP:
			case EFF_SKL_DOWN:
				// TYPE_NEXT_EFF matches neither size branch below, so skill effects stay one cell
				// in size.
				drawType = TYPE_NEXT_EFF;
				setupSklEffect(nextEffKind, x, y, nextEffCount, d);
				break;

			case EFF_EXPLOSION:
				cellSize = (int) (cellSize * 0.9f);
				d.drawCount = 12;
				d.typeArr = createTypeArr(TYPE_SCALE_UP);
				d.scale = 0.03f;
				break;
			case EFF_CANNON:
				d.drawCount = 18;
				d.typeArr = createTypeArr(TYPE_SCALE_UP_DOWN, TYPE_MOVE, TYPE_NEXT_EFF);
				// Per-frame step to the target; going from x 32 to 224 moves (224-32)/18 ≈ 10.67
				// px per frame.
				d.movePowerX = (float) (nextEffX - x) / d.drawCount;
				d.movePowerY = (float) (nextEffY - y) / d.drawCount;
				d.waitCountEnd = 4;
				d.scale = 0.03f;
				// When the shell finishes, an explosion is queued at the target and inserted at
				// the front of the list.
				d.nextEffKind = EFF_EXPLOSION;
				d.nextEffX = nextEffX;
				d.nextEffY = nextEffY;
				d.nextEffCount = 17;
				d.nextEffInsert = true;
				d.effInstance = this;
				break;
			case EFF_STOP:
				cellSize *= 2.5f;
				d.drawCount = 2;
				break;
			case EFF_HP_HEAL2:
				// Without a colour argument, the background frames are shown without a tint.
				setItemBackEffect();
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_ACT_HEAL2:
				setItemBackEffect(Color.argb(140, 255, 160, 0));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_SP_HEAL2:
				setItemBackEffect(Color.argb(140, 30, 30, 255));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_THUNDER2:
				setItemBackEffect(Color.argb(140, 255, 255, 50));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_DARK2:
				setItemBackEffect(Color.argb(100, 10, 0, 30));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_RAT2:
				setItemBackEffect(Color.argb(140, 255, 30, 30));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_POISON2:
				setItemBackEffect(Color.argb(140, 200, 30, 220));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
			case EFF_CHANGE:
				setItemBackEffect(Color.argb(140, 255, 30, 30));
				drawType = TYPE_SCALE_UP_DOWN;
				break;
		}

		// セルの2.5倍で表示
		if (drawType == TYPE_SCALE_UP) {
			// Compound assignment truncates back to int: a 64 px cell gives 160 px.
			cellSize *= 2.5f;
			d.drawCount = 2;
			// セルの6倍で表示（開始待ちあり）
		} else if (drawType == TYPE_SCALE_UP_DOWN) {
			// Six cells wide, with a 7-frame wait before it appears.
			cellSize *= 6f;
			d.waitCountStart = 7;
		}

		// init
		int cellPixcelX = x - cellSize / 2;
		int cellPixcelY =y - cellSize / 2;
		d.initDrawCanvas(effectArrBitmapList.get(nextEffKind), cellPixcelX, cellPixcelY, cellSize, cellSize);

		// 追加
		if (isInsert) {
			drawList.add(0, d);
		} else {
			drawList.add(d);
		}
	}

	/**
	 * Despite the parameter names, nextEffX/nextEffY are the current effect's centre; the chained
	 * effect goes one cell further in the same direction.
	 */
	private void setupSklEffect(final int nextEffKind, final int nextEffX, final int nextEffY, final int nextEffCount, DataEffect d) {
		int cellSize = mainView.map.cellSize;
		d.drawCount = 10;
		// A count of 1 or less queues a single effect with no chain; setSklEffect's 4 gives
		// nextEffLoop 3, the chains still to come.
		if (nextEffCount - 1 > 0) {
			d.typeArr = createTypeArr(TYPE_NEXT_EFF);
			d.nextEffKind = nextEffKind;
			d.nextEffCount = 1;
			d.effInstance = this;
			d.nextEffLoop = nextEffCount - 1;

			switch (nextEffKind) {
				case EFF_SKL_LEFT:
					d.nextEffX = nextEffX - cellSize;
					d.nextEffY = nextEffY;
					break;
				case EFF_SKL_RIGHT:
					d.nextEffX = nextEffX + cellSize;
					d.nextEffY = nextEffY;
					break;
				case EFF_SKL_UP:
					d.nextEffX = nextEffX;
					d.nextEffY = nextEffY - cellSize;
					break;
				case EFF_SKL_DOWN:
					d.nextEffX = nextEffX;
					d.nextEffY = nextEffY + cellSize;
					break;
			}
		}
	}

	private void setItemBackEffect() {
		setItemBackEffect(0);
	}
	/**
	 * A colour of 0 clears the filter and anything else tints the frames. The counter is reset
	 * inside the posted task, so the countdown in drawCanvas starts only after the handler runs.
	 */
	private void setItemBackEffect(final int color) {
		mainView.activity.handler.post(new Runnable() {
			@Override
			public void run() {
				ImageView iv = mainView.map.imgViewItemBack;
				if (color == 0) {
					iv.setColorFilter(null);
				} else {
					iv.setColorFilter(color);
				}
				iv.setVisibility(View.VISIBLE);
				itemBackDrawCount = ITEM_BACK_DRAW_COUNT;
			}
		});
	}

	// 初期化
	void loadBitmap() {
		final int effectSize = 120;
		ArrayList<Bitmap[]> effectArrBitmapList = new ArrayList<>(effectSize);
		// Fills every slot with null first, because ArrayList.set only accepts indexes below the
		// current size.
		for (int i = 0; i < effectSize; i++) effectArrBitmapList.add(null);
		effectArrBitmapList.set(EFF_EXPLOSION, loadArrBitmapName("explosion", 1));
		effectArrBitmapList.set(EFF_CANNON, loadArrBitmapName("bullet", 1));
		effectArrBitmapList.set(EFF_STOP, loadArrBitmapName("eff_def_down", 10));
		// Each direction is the same two images rotated; in Android's y-down coordinates a
		// positive angle turns clockwise, so 90 is down and -90 is up.
		effectArrBitmapList.set(EFF_SKL_RIGHT, loadArrBitmapSklAngle(0));
		effectArrBitmapList.set(EFF_SKL_DOWN, loadArrBitmapSklAngle(90));
		effectArrBitmapList.set(EFF_SKL_LEFT, loadArrBitmapSklAngle(180));
		effectArrBitmapList.set(EFF_SKL_UP, loadArrBitmapSklAngle(-90));
		effectArrBitmapList.set(EFF_HP_HEAL1, loadArrBitmapName("item_eff1_", 8));
		effectArrBitmapList.set(EFF_HP_HEAL2, loadArrBitmapName("item_eff2_", 8));
		effectArrBitmapList.set(EFF_ACT_HEAL1, loadArrBitmapName("item_eff3_", 8));
		effectArrBitmapList.set(EFF_ACT_HEAL2, loadArrBitmapName("item_eff4_", 8));
		effectArrBitmapList.set(EFF_SP_HEAL1, loadArrBitmapName("item_eff5_", 8));
		effectArrBitmapList.set(EFF_SP_HEAL2, loadArrBitmapName("item_eff6_", 8));
		effectArrBitmapList.set(EFF_THUNDER1, loadArrBitmapName("item_eff7_", 8));
		effectArrBitmapList.set(EFF_THUNDER2, loadArrBitmapName("item_eff8_", 8));
		effectArrBitmapList.set(EFF_REVIVE1, loadArrBitmapName("item_eff9_", 8));
		effectArrBitmapList.set(EFF_REVIVE2, loadArrBitmapName("item_eff10_", 8));
		effectArrBitmapList.set(EFF_DARK1, loadArrBitmapName("item_eff11_", 8));
		effectArrBitmapList.set(EFF_DARK2, loadArrBitmapName("item_eff12_", 8));
		effectArrBitmapList.set(EFF_POISON1, loadArrBitmapName("item_eff13_", 8));
		effectArrBitmapList.set(EFF_POISON2, loadArrBitmapName("item_eff14_", 8));
		effectArrBitmapList.set(EFF_CHANGE, loadArrBitmapName("item_eff15_", 8));
		effectArrBitmapList.set(EFF_ST_HEAL, loadArrBitmapName("item_eff16_", 8));
		effectArrBitmapList.set(EFF_RAT1, loadArrBitmapName("item_eff17_", 8));
		effectArrBitmapList.set(EFF_RAT2, loadArrBitmapName("item_eff18_", 8));
		this.effectArrBitmapList = effectArrBitmapList;

		// アイテム効果反映時の背景色エフェクト
		itemBackArrBitmap = loadArrBitmapName("item_back", 6);

		// 背景エフェクトの回転
		Matrix matrix  = new Matrix();
		matrix.setRotate(90);
		for (int i = 0; i < itemBackArrBitmap.length; i++) {
			Bitmap bmp = itemBackArrBitmap[i];
			// Replaces each frame with a copy turned 90 degrees. The source is recycled only when
			// createBitmap returned a new object, so the stored frame is never recycled.
			itemBackArrBitmap[i] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			if (itemBackArrBitmap[i] != bmp) bmp.recycle();
		}

		// Set last, so setEffect accepts requests only once all bitmaps are in place.
		isInit = true;
	}

	// Bitmap読み込み
	private Bitmap[] loadArrBitmapName(String name, int count) {
		MainActivity a = mainView.activity;
		Resources res = a.getResources();
		Bitmap[] arr = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			// A single image uses the bare name; several use name plus index from 0, such as
			// item_eff1_0 through item_eff1_7.
			arr[i] = BitmapFactory.decodeResource(res, (count == 1 ? a.getId(name, "drawable") : a.getId(name + i, "drawable")));
		}
		return arr;
	}

	// スキルBitmap読み込み
	private Bitmap[] loadArrBitmapSklAngle(int angle) {
		// Loads shot1 and shot2 and rotates each by the same angle.
		int countMax = 2; // スキルは2種類を交互に表示
		Bitmap[] arr = new Bitmap[countMax];
		for (int i = 0; i < countMax; i++) {
			Bitmap bmp = loadBitmapName("shot" + (i + 1));
			if (angle != 0) {
				Matrix matrix  = new Matrix();
				matrix.setRotate(angle);
				bmp = changeBmp(bmp, matrix);
			}
			arr[i] = bmp;
		}
		return arr;
	}

	// 画像セット
	private Bitmap loadBitmapName(String name) {
		MainActivity a = mainView.activity;
		Resources res = a.getResources();
		return BitmapFactory.decodeResource(res, a.getId(name, "drawable"));
	}
	// 画像を指定マトリックスで変更
	private Bitmap changeBmp(Bitmap bmp, Matrix matrix) {
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	// リリース
	void doRelease() {
		if (effectArrBitmapList == null) return;
		// Null slots for unused kinds are skipped by doReleaseArrBitmap.
		for (Bitmap[] arrBitmap : effectArrBitmapList) {
			doReleaseArrBitmap(arrBitmap);
		}
		effectArrBitmapList = null;
	}
	private void doReleaseArrBitmap(Bitmap[] arrBitmap) {
		if (arrBitmap == null) return;
		for (Bitmap bmp : arrBitmap) bmp.recycle();
	}

	/**
	 * Varargs gives a short way to build the draw-type array; the array is returned unchanged.
	 */
	private int[] createTypeArr(int... array) {
		return array;
	}
}
