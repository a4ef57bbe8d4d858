/*
 * Gives TextView links a custom tap handler. When a finger lifts, it finds the URLSpan under the
 * touch point and passes its URL to onLinkClick, and LinkMovementMethod handles all other touch
 * actions.
 */
package com.dorlero.android.lib.template;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkMovementMethod extends LinkMovementMethod {

	//Override to handle the Link onClick event
	public abstract void onLinkClick(String url);

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to layout coordinates, for example a touch at x 120 with
			// left padding 20 and scroll 0 lands at 100.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

			// When spans overlap at the offset, only the first URL is passed on.
			if (link.length != 0) {
				String url = link[0].getURL();
				onLinkClick(url);
			}

			// Every lift is consumed, link or not, so the superclass never sees ACTION_UP.
			return true;
		}

		return super.onTouchEvent(widget, buffer, event);
	}
}
