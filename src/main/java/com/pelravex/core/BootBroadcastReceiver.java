/*
 * Starts the app's main service after boot by posting to the application handler, but only below
 * Android 8.0 (API 26). On newer versions it returns at once.
 */
package com.pelravex.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obtenex.App;
import com.obtenex.utilities.UILog;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {

    private final String TAG = BootBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;

        // A null intent yields an empty action, so the boot check fails and nothing is posted.
        String action = intent != null ? intent.getAction() : "";
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            App.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    UILog.i(TAG,"startMainService()");
                    App.getServiceManager().startService();
                }
            });
        }
    }
}
