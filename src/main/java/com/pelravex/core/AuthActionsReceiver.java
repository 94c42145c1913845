/*
 * Turns local broadcasts carrying ACTION_AUTH into listener calls, using the integer code in
 * ARG_MESSAGE. Text payloads come from ARG2_STRVALUE and the account-details status comes from
 * ARG1_INTVALUE. The register and unregister methods use the isRegistered flag so that repeated
 * calls do not register twice or unregister a receiver that is not registered.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AuthActionsReceiver extends BroadcastReceiver {
    private boolean isRegistered = false;
    private OnAuthActionsListener mListener;

    public AuthActionsReceiver(OnAuthActionsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing code defaults to 0, and any code not matched below is ignored.
        int action = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);
        switch (action)
        {
            case KryptCoreMessage.MSG_SET_ACCOUNT_DETAILS_DONE:
                int status = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                // Any non-zero status counts as success, so 1 gives true while 0 or a missing
                // extra gives false.
                mListener.onAccountDetailsSet(status != 0);
                break;
            case KryptCoreMessage.MSG_SHOW_MESSAGE:
                String msg = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onShowMessage(msg);
                break;
            case KryptCoreMessage.MSG_USER_AUTHORIZED:
                mListener.onUserAuthorized();
                break;
            // The braces give each case its own scope, so both cases can declare a local named
            // message.
            case KryptCoreMessage.MSG_AUTHORIZATION_FAILED: {
                String message = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onLoginFailed(message);
                break;
            }
            case KryptCoreMessage.MSG_REGISTRATION_FAILED: {
                String message = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onRegistrationFailed(message);
                break;
            }
        }
    }

    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_AUTH);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            isRegistered = true;
        }
    }

    public void unregister(Context context) {
        if (isRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            isRegistered = false;
        }
    }

    public interface OnAuthActionsListener {
        void onAccountDetailsSet(boolean status);
        void onShowMessage(String message);
        void onUserAuthorized();
        void onLoginFailed(String message);
        void onRegistrationFailed(String message);
    }
}
