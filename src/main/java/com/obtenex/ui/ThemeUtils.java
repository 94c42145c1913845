package com.obtenex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;

import com.obtenex.NavigationMenuFragment;
import com.obtenex.R;

/**
 * Applies the theme chosen in the settings and reads colours from the current theme.
 */
public class ThemeUtils {

    /**
     * Must run before super.onCreate. "theme_type" 1 selects the dark theme; anything else, or no
     * value, the light one.
     */
    public static void setTheme(Activity activity) {
        int type = activity.getSharedPreferences("ssprefs", Context.MODE_PRIVATE).getInt("theme_type", NavigationMenuFragment.THEME_DEFAULT);
        activity.setTheme(type == NavigationMenuFragment.THEME_DARK ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    /**
     * The colour a theme attribute resolves to; a colour state list gives its default colour.
     */
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
