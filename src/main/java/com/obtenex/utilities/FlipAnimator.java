package com.obtenex.utilities;

import android.content.Context;
import android.view.View;

/**
 * Card flip between the two faces of an avatar.
 */
public class FlipAnimator {

    /**
     * The face that is shown (back when showBack is set, else front) turns in about the Y axis
     * from edge-on to flat.
     */
    public static void flipView(Context context, View back, View front, boolean showBack) {
        View shown = showBack ? back : front;
        shown.setRotationY(showBack ? -90f : 90f);
        shown.animate()
                .rotationY(0f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }
}
