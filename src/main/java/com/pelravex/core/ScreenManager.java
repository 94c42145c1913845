/*
 * Wakes and keeps the screen bright with one wake lock created in the constructor. on acquires it
 * only while the screen is off, and release drops it only if it is held, so either can be called
 * repeatedly.
 */
package com.pelravex.core;

import android.content.Context;
import android.os.PowerManager;

public class ScreenManager {
    PowerManager mPowerManager;
    PowerManager.WakeLock mScreenWakeLock;

    public ScreenManager(Context ctx) {
        mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        mScreenWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "screen");
    }

    void on() {
        if (!mPowerManager.isScreenOn()) {
            mScreenWakeLock.acquire();
        }
    }

    void release() {
        if (mScreenWakeLock.isHeld()) {
            mScreenWakeLock.release();
        }
    }
}
