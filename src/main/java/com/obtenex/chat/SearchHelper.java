/*
 * Finds the nearest highlighted text cell outside the visible rows of a chat ListView and scrolls
 * to it. searchUp walks positions from just above the first visible row down to 0. searchDown
 * walks from just past the last visible child to the end of the adapter. Both look only at items
 * whose view type is one of the two text types, and cast those items to ChatCell.TextCell.
 */
package com.obtenex.chat;

import android.widget.Adapter;
import android.widget.ListView;

public class SearchHelper {

    /**
     * View-type values compared with adapter.getItemViewType; only items of these two types are
     * cast to ChatCell.TextCell.
     */
    private static final int CELL_TEXT_IN = 1;
    private static final int CELL_TEXT_OUT = 0;

    public static int searchUp(ListView v) {
        return searchUp(v, 0, -1);
    }

    /**
     * Returns the index found, or -1 when nothing matches. It also returns -1 at once when the
     * first visible row is 0, even if bottomPos is given.
     */
    public static int searchUp(ListView v, int bottomPos, int selPos) {
        int result = -1;
        int first = v.getFirstVisiblePosition();
        if (first == 0) {
            return result;
        }
        ChatCell.TextCell cell;
        Adapter adapter = v.getAdapter();
        // A bottomPos of 0 means "start just above the visible rows": with first visible 10, the
        // loop checks 9 down to 0. So 0 itself can never be passed as a start.
        int start = bottomPos == 0 ? first - 1 : bottomPos;
        int finish = 0;
        for (int i = start; i >= finish; i--) {
            if ((adapter.getItemViewType(i) == CELL_TEXT_IN)
                    || (adapter.getItemViewType(i) == CELL_TEXT_OUT)) {
                cell = (ChatCell.TextCell) adapter.getItem(i);
                if (cell.isHighlighted) {
                    // When the match is the already selected position, it jumps there with
                    // setSelection instead of scrolling smoothly.
                    if (selPos != i) {
                        v.smoothScrollToPosition(i);
                    } else {
                        v.setSelection(i);
                    }
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public static void searchDown(ListView v) {
        ChatCell.TextCell cell;
        // This is the first index past the visible children: first visible 10 with 5 children
        // gives 15.
        int current = v.getFirstVisiblePosition() + v.getChildCount();
        Adapter adapter = v.getAdapter();
        for (int i = current; i < adapter.getCount(); i++) {

            if ((adapter.getItemViewType(i) == CELL_TEXT_IN)
                    || (adapter.getItemViewType(i) == CELL_TEXT_OUT)) {
                cell = (ChatCell.TextCell) adapter.getItem(i);
                if (cell.isHighlighted) {
                    v.smoothScrollToPosition(i);
                    break;
                }
            }
        }
    }

}
