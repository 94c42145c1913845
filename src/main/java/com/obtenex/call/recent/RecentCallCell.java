/*
 * Pairs a list position with the group of RecentCall entries shown at it; the constructor is
 * package-private, so only this package creates these cells.
 */
package com.obtenex.call.recent;

import com.pelravex.core.RecentCall;

import java.util.ArrayList;

public class RecentCallCell {
    public int position;
    ArrayList<RecentCall> callGroup;

    RecentCallCell(int position, ArrayList<RecentCall> callGroup) {
        this.position = position;
        this.callGroup = callGroup;
    }

}
