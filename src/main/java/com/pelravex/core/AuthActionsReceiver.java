package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives authentication messages sent through LocalBroadcastManager on the action
 * "krypt.core.authentication" and forwards each one to a single listener.
 */
public class AuthActionsReceiver extends BroadcastReceiver {
    private boolean isRegistered = false;
    private OnAuthActionsListener mListener;

    public AuthActionsReceiver(OnAuthActionsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The code picks the callback. A missing code reads as 0 and, like any code not listed, is
        // ignored.
        int action = intent.getIntExtra("arg.message", 0);
        switch (action)
        {
            case 112:
                // A missing extra reads as 0 and reports false. Any nonzero value reports true.
                int status = intent.getIntExtra("arg1.intvalue", 0);
                mListener.onAccountDetailsSet((status != 0));
                break;
            case 102:
                // Null when the sender left out the string extra.
                String msg = intent.getStringExtra("arg2.strvalue");
                mListener.onShowMessage(msg);
                break;
            case 103:
                mListener.onUserAuthorized();
                break;
            case 104: {
                String message = intent.getStringExtra("arg2.strvalue");
                mListener.onLoginFailed(message);
                break;
            }
            case 105: {
                String message = intent.getStringExtra("arg2.strvalue");
                mListener.onRegistrationFailed(message);
                break;
            }
        }
    }

    /**
     * The flag turns repeated register and unregister calls into no-ops, so the receiver is never
     * added twice or removed when absent.
     */
    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter("krypt.core.authentication");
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
