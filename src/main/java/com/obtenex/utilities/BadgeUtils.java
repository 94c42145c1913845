package com.obtenex.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the launcher badge count, the number of notifications posted since the user last looked,
 * in the "ssprefs" preferences. Launchers show the badge from the notification channels.
 */
public class BadgeUtils {

    private static final String BADGE_COUNT = "badge_count";

    public static void setBadge(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(BADGE_COUNT, prefs.getInt(BADGE_COUNT, 0) + 1).apply();
    }

    public static void clearBadge(Context context) {
        prefs(context).edit().putInt(BADGE_COUNT, 0).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
    }
}
