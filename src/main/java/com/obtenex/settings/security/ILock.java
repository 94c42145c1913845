package com.obtenex.settings.security;

import android.content.Intent;

/**
 * Lock contract implemented by LockableActivity, which keeps all lock state in shared preferences.
 * A marked intent lets the activity it starts open once without the PIN screen.
 */
public interface ILock {
    /**
     * check if an application pin is set
     *
     * @return true if an application pin is set
     */
    boolean isPinSet();

    /**
     * check if application is locked
     *
     * @return true if application is locked, else false
     */
    boolean isAppLocked();

    /**
     * toggle application lock {@link #isAppLocked}
     */
    void toggleAppLocked();

    /**
     * set a flag to skip application pin on next activity resume
     *
     * @param intent intent to mark
     * @return marked intent
     */
    Intent setSkipPin(Intent intent);
}
