package jp.peldavio.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets a listener receive the parsed Uri when a URLSpan is tapped. Any other ClickableSpan, or any
 * URLSpan when no listener is set, runs its own onClick.
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {
	OnUrlClickListener listener = null;

	public interface OnUrlClickListener{
		public void onUrlClick(TextView widget,Uri uri);
	}

	public void setOnUrlClickListener(OnUrlClickListener listener){
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		int action = event.getAction();
		// Only DOWN and UP are examined. Moves and cancels go straight to the superclass.
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN){
			int x = (int)event.getX();
			int y = (int)event.getY();

			// Converts the touch point from view coordinates to layout coordinates by removing
			// padding and adding scroll.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			// The nearest character offset on the line is used, so a tap beyond a line's end maps
			// to its last character.
			int off = layout.getOffsetForHorizontal(line, x);
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if(link.length != 0){
				if(action == MotionEvent.ACTION_UP){
					// When spans overlap, only the first one returned is acted on.
					if(link[0] instanceof URLSpan && listener != null){
						URLSpan span = (URLSpan)link[0];
						Uri uri = Uri.parse(span.getURL());
						listener.onUrlClick(widget, uri);
					}else{
						link[0].onClick(widget); //他のスパンオブジェクトの場合はデフォHandle行き
					}
				}else if(action == MotionEvent.ACTION_DOWN){
					// DOWN only selects the span's range as feedback. The click fires on UP.
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]),buffer.getSpanEnd(link[0]));
				}
				// 処理済みなのでsuperは呼ばずにreturn true
				return true;
			}else{
				// A touch outside every span clears the selection before the superclass handles
				// the event.
				Selection.removeSelection(buffer);
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
