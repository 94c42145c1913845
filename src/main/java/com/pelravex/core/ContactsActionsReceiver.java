/*
 * Turns local broadcasts on the contacts action into listener calls. onReceive reads the message
 * code from the intent and, for a user check or a text to show, unpacks that message's extras and
 * passes them on; any other code is dropped. register and unregister share a flag, so the receiver
 * is added to LocalBroadcastManager once and is removed only when it was added.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listens on ACTION_CONTACTS for MSG_USER_VERIFIED and MSG_SHOW_MESSAGE.
 */
public class ContactsActionsReceiver extends BroadcastReceiver {
    /**
     * Tracks whether this instance is currently registered with LocalBroadcastManager.
     */
    private boolean isRegistered = false;
    private OnContactsActionsListener mListener;

    public interface OnContactsActionsListener {
        void onUserVerified(VerifyUserResult result, String username, String avatarName, String name);

        void onShowMessage(String message);
    }

    public ContactsActionsReceiver(OnContactsActionsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the code reads as 0.
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        switch (message) {
            // ARG1 is the result code, ARG2 the avatar file name, ARG3 the username and ARG6 the
            // display name.
            case KryptCoreMessage.MSG_USER_VERIFIED: { // 114
                int resultCode = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String avatarName = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                String username = intent.getStringExtra(KryptCoreMessage.ARG3_STRVALUE);
                String name = intent.getStringExtra(KryptCoreMessage.ARG6_STRVALUE);
                // The listener takes the username before the avatar name, the reverse of the order
                // the extras are numbered in.
                mListener.onUserVerified(new VerifyUserResult(resultCode), username, avatarName, name);
                break;
            }
            case KryptCoreMessage.MSG_SHOW_MESSAGE: { // 102
                String body = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onShowMessage(body);
                break;
            }
        }
    }

    /**
     * Registers at most once until unregister clears the flag.
     */
    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_CONTACTS);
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
