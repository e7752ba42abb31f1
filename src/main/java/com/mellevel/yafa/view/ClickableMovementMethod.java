/*
 * Makes the ClickableSpans inside a TextView respond to touch. Pressing down on a span selects its
 * text range, and lifting the finger calls that span's onClick. A touch that lands outside every
 * span clears the selection. getInstance lazily creates one shared object and returns it on every
 * later call, so any number of TextViews can share it.
 */
package com.mellevel.yafa.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends BaseMovementMethod {

    private static ClickableMovementMethod instance;

    public static ClickableMovementMethod getInstance() {
        if (instance == null)
            instance = new ClickableMovementMethod();
        return instance;
    }

    @Override
    public boolean canSelectArbitrarily() {
        // Returning false reports that the text cursor cannot be placed at arbitrary positions in
        // the text.
        return false;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            // The touch point comes in view coordinates. Subtracting the padding and adding the
            // scroll offset turns it into layout coordinates. For example, a touch at x=50 with
            // left padding 10 and scrollX 0 gives layout x=40.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // Finds the line under the vertical position, then the character offset nearest the
            // horizontal position within that line.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns every span that covers the offset. Only the first span
            // is used when several overlap.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                }
                else {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }

                // Returning true consumes both the down and the up event for a span. This keeps
                // the press and the release paired on the same link.
                return true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }

        // Other actions, such as move or cancel, and touches that miss every span are not
        // consumed.
        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        // Clears any selection the text already has, so no span is highlighted when this method is
        // attached.
        Selection.removeSelection(text);
    }

}
