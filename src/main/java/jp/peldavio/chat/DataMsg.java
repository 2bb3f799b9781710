/*
 * Holds one chat log entry, either text lines or a bitmap, with its sender kind, layout position
 * and size, and time string; the class has no methods.
 */
package jp.peldavio.chat;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

// ログに並ぶメッセージ1件(テキストか画像)
class DataMsg {
	int				userKind;	// 0自分1相手2システム
	int				msgKind;	// 0メッセージ1画像
	List<String>	msg;
	PointF			pos;
	Point			size;
	String			time;
	Bitmap			img;
	Rect			imgSrcRect;
}
