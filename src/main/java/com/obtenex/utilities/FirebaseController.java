package com.obtenex.utilities;

import android.content.Context;

/**
 * Usage events. Analytics is an outside service, so events only go to the UI log.
 */
public class FirebaseController {

    private static final String TAG = "FirebaseController";

    public static void logEvent(Context context, String event) {
        UILog.i(TAG, "event: ", event);
    }

    public static void logEvent(Context context, String event, int value) {
        UILog.i(TAG, "event: ", event, " value: ", value);
    }
}
