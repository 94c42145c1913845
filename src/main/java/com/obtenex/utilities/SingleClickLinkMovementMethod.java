/*
 * Handles taps on InternalURLSpan links in a TextView: a press on a link selects it and records
 * the time, and a release within 500 ms of that press fires the link's onClick. Releases near the
 * press point after that window are returned unhandled, and touches away from links go to
 * LinkMovementMethod. The last touch position and press time live on one shared instance.
 */
package com.obtenex.utilities;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import io.renmefen.emoji.EmojiTextView;

public class SingleClickLinkMovementMethod extends LinkMovementMethod {
    private static SingleClickLinkMovementMethod sInstance;
    private Long lastClickTime = 0L;

    private int lastX = 0;
    private int lastY = 0;

    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new SingleClickLinkMovementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // The difference is taken against the previous DOWN or UP, so on an UP it measures
            // movement since the press.
            int diffX = Math.abs(x - lastX);
            int diffY = Math.abs(y - lastY);

            lastX = x;
            lastY = y;

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, so the offset lookup finds the text under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            EmojiTextView.InternalURLSpan[] link =
                    buffer.getSpans(off, off, EmojiTextView.InternalURLSpan.class);

            if (link.length != 0) {
                // Example: press at (100, 50) and release at (104, 52) after 300 ms fires the
                // click; the same release after 800 ms moved under 10 px on each axis, so false is
                // returned; a release 20 px away after 800 ms is consumed with no click.
                if (action == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        link[0].onClick(widget);
                    }
                    else if (diffX < 10 && diffY < 10) {
                        return false;
                    }
                } else {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                    lastClickTime = System.currentTimeMillis();
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
