/*
 * Adapts FingerprintManager's authentication callbacks to the three-method Callback interface.
 * startListening creates a fresh CancellationSignal and begins an authentication; stopListening
 * cancels it and marks the cancel as self-made so the error it triggers is not reported. Success
 * calls onFingerprintValidated, help messages are forwarded with their text, and failures and
 * errors use the text-free onFingerprintError.
 */
package com.obtenex.settings.security;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Wrapper class for the FingerprintManager which handles the cancellationSignal and requesting
 * authentication.
 */
class FingerprintAuthenticator
        extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onFingerprintValidated();

        void onFingerprintError();

        void onFingerprintError(String errorMsg);
    }

    private CancellationSignal cancellationSignal;
    private final FingerprintManager fingerprintManager;
    private final Callback callback;
    /**
     * Set just before cancel() and reset on each start, so only errors from a cancellation made by
     * this object are swallowed.
     */
    private boolean isSelfCancelled;

    public FingerprintAuthenticator(
            FingerprintManager fingerprintManager,
            Callback callback
    ) {
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        this.cancellationSignal = new CancellationSignal();
        isSelfCancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            isSelfCancelled = true;
            cancellationSignal.cancel();
            // Nulling the signal makes a second stopListening call do nothing.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(
            int errMsgId,
            CharSequence errString
    ) {
        if (!isSelfCancelled) {
            callback.onFingerprintError();
        }
    }

    @Override
    public void onAuthenticationHelp(
            int helpMsgId,
            CharSequence helpString
    ) {
        callback.onFingerprintError(helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onFingerprintError();
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result
    ) {
        callback.onFingerprintValidated();
    }
}
