/*
 * Wraps KeyguardManager to ask whether the lock screen is up and to turn it off through one
 * KeyguardLock, which is made on first use and kept after that.
 */
package com.pelravex.core;

import android.app.KeyguardManager;
import android.content.Context;

public class Keyguard {
    KeyguardManager mKeyguardManager;
    KeyguardManager.KeyguardLock mKeyguardLock;

    public Keyguard(Context ctx) {
        mKeyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
    }

    boolean isLocked() {
        return mKeyguardManager.isKeyguardLocked();
    }

    /**
     * Keeps the keyguard off (needs DISABLE_KEYGUARD) while this process lives.
     */
    void unlock() {
        // Reusing the one lock means that repeated calls act on the same lock.
        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock("keyguard");
        }
        mKeyguardLock.disableKeyguard();
    }
}
