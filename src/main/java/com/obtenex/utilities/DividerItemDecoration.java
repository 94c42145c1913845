package com.obtenex.utilities;

import android.content.Context;

/**
 * Divider lines between RecyclerView rows, drawn with the theme's list divider.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
