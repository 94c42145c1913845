/*
 * Listens for ACTION_PIN broadcasts and reacts to a single code, MSG_AUTHORIZATION_FAILED, by
 * asking its listener to show the login screen; argument slots are not read. Registration state is
 * tracked in isRegistered, so repeated register or unregister calls have no effect.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PinActionsReceiver extends BroadcastReceiver {
    private boolean isRegistered = false;
    private OnPinActionsListener mListener;

    public interface OnPinActionsListener {
        void onShowLoginScreen();
    }

    public PinActionsReceiver(OnPinActionsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        switch (message) {
            // Unlike KryptCoreReceiver, any text sent in slot 2 is discarded here, because the
            // listener method takes no argument.
            case KryptCoreMessage.MSG_AUTHORIZATION_FAILED: { // 104
                mListener.onShowLoginScreen();
                break;
            }
        }
    }

    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_PIN);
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
}
