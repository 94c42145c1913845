package com.obtenex.settings.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtenex.App;

/**
 * Drives the PIN set, confirm and change steps. The current step is persisted under PIN_action,
 * and the PIN itself is stored through IPin.
 */
class PinAdapter {
    static final int ACTION_NO_ACTION = 0;
    static final int ACTION_PIN_UNLOCK = 1;
    static final int ACTION_PIN_SET = 2;
    static final int ACTION_PIN_CONFIRM = 3;
    static final int ACTION_PIN_CHANGE_UNLOCK = 4;
    /**
     * The same "Fingerprint" key is read by LockableActivity.isPinSet, so the two strings must
     * stay equal.
     */
    public static final String FINGERPRINT = "Fingerprint";
    private static final String PIN_ACTION = "PIN_action";

    private IPin service;
    /**
     * The candidate PIN lives only in memory, unlike the persisted step, and each new adapter
     * starts with it empty, so a persisted CONFIRM step goes back to SET.
     */
    private String tmpPIN;
    private SharedPreferences sPref;


    PinAdapter(IPin pinService) {
        this.tmpPIN = "";
        this.sPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        this.service = pinService;
        if (getPINAction() == ACTION_PIN_CONFIRM) {
            changePINAction(ACTION_PIN_SET);
        }
    }

    /**
     * Keeps the new PIN until it is confirmed
     */
    void setPIN(String pin) {
        changePINAction(ACTION_PIN_CONFIRM);
        tmpPIN = pin;
    }

    /**
     * Check if pin matches the kept one and store it as the application pin
     */
    boolean confirmPIN(String pin) {
        // On a mismatch the stored step stays at CONFIRM, so the user enters the confirmation
        // again.
        if (pin.equals(tmpPIN)) {
            service.setApplicationPin(pin);
            changePINAction(ACTION_NO_ACTION);
            return true;
        }

        return false;
    }

    /**
     * Resets the app pin
     *
     * @return true of pin is reset successfully
     */
    boolean resetPIN(String pin) {
        // Clearing requires the current PIN, and a wrong one leaves the stored PIN in place.
        if (verifyPIN(pin)) {
            service.clearApplicationPin();
            return true;
        } else {
            return false;
        }
    }

    boolean verifyPIN(String pin) {
        return service.verifyApplicationPin(pin);
    }

    /**
     * Stores the current PIN action
     *
     * @param state can be {@link #ACTION_PIN_UNLOCK},  {@link #ACTION_PIN_SET},
     *              {@link #ACTION_PIN_CONFIRM},  {@link #ACTION_PIN_CHANGE_UNLOCK},
     */
    void changePINAction(int state) {
        sPref.edit().putInt(PIN_ACTION, state).apply();
    }

    int getPINAction() {
        // With nothing stored, the flow starts at ACTION_PIN_SET.
        return sPref.getInt(PIN_ACTION, ACTION_PIN_SET);
    }

    boolean isPINEnabled() {
        return service.isApplicationPinSet();
    }

    void toggleFingerprint(boolean state) {
        sPref.edit().putBoolean(FINGERPRINT, state).apply();
    }

    boolean isFingerprintEnabled() {
        return sPref.getBoolean(FINGERPRINT, false);
    }

    boolean isPINValid(String pin) {
        final int size = pin.length();
        final int min = service.getApplicationPinMinSize();
        final int max = service.getApplicationPinMaxSize();
        // Both bounds are inclusive: with min 4 and max 8, lengths 4 through 8 pass.
        return size >= min && size <= max;
    }
}
