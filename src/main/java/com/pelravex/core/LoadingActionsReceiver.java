/*
 * Listens for ACTION_LOADING broadcasts and forwards only MSG_SHOW_MESSAGE to its listener, with
 * the text from slot 2; every other code is ignored. The isRegistered flag makes register and
 * unregister idempotent, so they can be paired with lifecycle callbacks that may repeat.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoadingActionsReceiver extends BroadcastReceiver {
    private boolean isRegistered = false;
    private OnLoadingActionsListener mListener;

    public interface OnLoadingActionsListener {
        void onShowMessage(String body);
    }

    public LoadingActionsReceiver(OnLoadingActionsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing code reads as 0 and matches nothing.
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        switch (message) {
            case KryptCoreMessage.MSG_SHOW_MESSAGE: { // 102
                String body =  intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onShowMessage(body);
                break;
            }
        }
    }

    public void register(Context context) {
        if (!isRegistered) {
            // Uses ACTION_LOADING, so an MSG_SHOW_MESSAGE sent with the plain build(int) overload,
            // which uses ACTION_MESSAGE, is not delivered here.
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_LOADING);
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
